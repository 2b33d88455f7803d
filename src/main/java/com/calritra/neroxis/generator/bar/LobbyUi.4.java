package com.calritra.neroxis.generator.bar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** The lobby screen of the launcher. */
final class LobbyUi implements LobbyClient.Listener {
  private static final Color BUSY = new Color(0xff, 0xaa, 0x3c);
  private static final Color ERROR = new Color(0xff, 0x60, 0x54);

  private final Host host;

  private final LobbyClient client = new LobbyClient(this);
  private final Properties settings = new Properties();
  /** The dock of lobby tabs; a new tab title refits the tabs. */
  private final JTabbedPane dockTabs =
      new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT) {
        @Override
        public void setTitleAt(int index, String title) {
          super.setTitleAt(index, title);
          fitDockTabs();
        }
      };

  private final JTextPane chat = chatPane();
  private final JList<String> friendList = new JList<>(friendModel);
  private final JList<String> playerList = new JList<>(playerModel);

  private final JPanel partyPanel = new JPanel();
  private final JButton createPartyButton = new JButton("Create party");
  private final JTextArea partyHint = wrappingText();

  /** The account behind the logged in playername. */
  private volatile Account account;

  /** The verified players by lower-case name, with their badge kind, blue or gold. */
  private volatile Map<String, String> badges = Map.of();

  private final Timer badgeTimer = new Timer(180_000, e -> refreshBadges());

  private final Timer statusTimer = new Timer(15_000, e -> sendOwnStatus());

  private JDialog profileDialog;

  private final JLabel profileName = new JLabel(" ");
  private final JLabel profilePrime = new JLabel(" ");
  private final JLabel profileCreator = new JLabel(" ");
  private final JLabel profileStatus = new JLabel(" ");
  private final JButton paypalButton = new JButton("Pay with PayPal");

  /** Number of party invitations already announced, so that each new one interrupts once. */
  private int shownInvitations;

  /** The user the account greeting was last shown for. */
  private String greetedUser;

  private void showParty() {
    partyPanel.removeAll();
    var members = client.getPartyMembers();
    var invited = client.getPartyInvited();

    // Open invitations on top
    var invitations = client.getPartyInvitations();
    invitations.forEach(
        (party, people) -> {
          var invitationCard =
              new BarLauncher.Surface(new BorderLayout(8, 4), new Color(0x1e, 0x2c, 0x3e), 14);
          invitationCard.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 10));
          var text =
              new JLabel(
                  "<html><b>Party invitation</b><br><span style='color:#aab2c0'>"
                      + (people.isEmpty() ? "..." : "from " + String.join(", ", people))
                      + "</span></html>");
          text.setForeground(BarLauncher.TEXT);
          var buttons = new JPanel(new GridLayout(1, 2, 6, 0));
          buttons.setOpaque(false);
          var accept = new JButton("Accept");
          accept.setBackground(new Color(0x28, 0x96, 0x3c));
          accept.setForeground(Color.WHITE);
          accept.addActionListener(e -> client.answerPartyInvitation(party, true));
          var decline = new JButton("Decline");
          decline.addActionListener(e -> client.answerPartyInvitation(party, false));
          buttons.add(accept);
          buttons.add(decline);
          invitationCard.add(text, BorderLayout.CENTER);
          invitationCard.add(buttons, BorderLayout.SOUTH);
          invitationCard.setAlignmentX(Component.LEFT_ALIGNMENT);
          partyPanel.add(invitationCard);
          partyPanel.add(Box.createVerticalStrut(6));
        });

    if (!members.isEmpty()) {
      var card = new BarLauncher.Surface(new BorderLayout(0, 6), BarLauncher.CARD, 14);
      card.setBorder(BorderFactory.createEmptyBorder(10, 14, 12, 12));
      var head =
          new JLabel(
              "<html><b style='color:#6cb6ff'>YOUR PARTY</b> &nbsp;<span style='color:#8c94a3'>"
                  + members.size()
                  + (members.size() == 1 ? " member" : " members")
                  + "</span></html>");
      var invite = smallButton("Invite", null);
      invite.addActionListener(
          e -> {
            var menu = new JPopupMenu();
            // The friends online first, everybody else of the server below
            var candidates = new ArrayList<String>();
            for (var friend : client.getFriends()) {
              if (client.getUser(friend) != null) candidates.add(friend);
            }
            for (var online : client.getUsers()) {
              if (!online.bot() && !candidates.contains(online.name)) candidates.add(online.name);
            }
            candidates.removeIf(
                candidate ->
                    candidate.equalsIgnoreCase(client.getUserName())
                        || members.stream().anyMatch(candidate::equalsIgnoreCase)
                        || invited.stream().anyMatch(candidate::equalsIgnoreCase));
            if (candidates.isEmpty()) menu.add(item("Nobody else is online", () -> {})).setEnabled(false);
            candidates.stream()
                .limit(25)
                .forEach(
                    candidate ->
                        menu.add(
                            item(
                                (client.getFriends().contains(candidate) ? "\u2605 " : "") + candidate,
                                () -> client.inviteToParty(candidate))));
            menu.show(invite, 0, invite.getHeight());
          });
      var leave = smallButton("Leave", client::leaveParty);
      var actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
      actions.setOpaque(false);
      actions.add(invite);
      actions.add(leave);
      var top = new JPanel(new BorderLayout());
      top.setOpaque(false);
      top.add(head, BorderLayout.WEST);
      top.add(actions, BorderLayout.EAST);
      var rows = new JPanel();
      rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
      rows.setOpaque(false);
      for (var member : members) {
        var user = client.getUser(member);
        var colour =
            user == null
                ? "#6b7280"
                : user.inGame() ? "#ff5a4f" : user.away() ? "#f2c230" : "#5cd66e";
        var where = battleOf(member);
        var row =
            new JLabel(
                "<html><span style='color:"
                    + colour
                    + "'>\u25cf</span>&nbsp; <b>"
                    + member
                    + "</b>"
                    + badgeHtml(member)
                    + (member.equalsIgnoreCase(client.getUserName())
                        ? " <span style='color:#8c94a3'>you</span>"
                        : "")
                    + (where != null
                        ? " <span style='color:#8c94a3'>\u00b7 " + where.title + "</span>"
                        : "")
                    + "</html>");
        row.setForeground(BarLauncher.TEXT);
        row.setBorder(BorderFactory.createEmptyBorder(3, 2, 3, 0));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        rows.add(row);
      }
      for (var name : invited) {
        var row =
            new JLabel(
                "<html><span style='color:#6b7280'>\u25cb</span>&nbsp; "
                    + name
                    + " <span style='color:#8c94a3'>invited</span></html>");
        row.setForeground(BarLauncher.MUTED);
        row.setBorder(BorderFactory.createEmptyBorder(3, 2, 3, 0));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        rows.add(row);
      }
      card.add(top, BorderLayout.NORTH);
      card.add(rows, BorderLayout.CENTER);
      card.setAlignmentX(Component.LEFT_ALIGNMENT);
      partyPanel.add(card);
      partyPanel.add(Box.createVerticalStrut(6));
    }

    partyPanel.revalidate();
    partyPanel.repaint();
    createPartyButton.setVisible(members.isEmpty());
    partyHint.setText(
        members.isEmpty()
            ? "A party is a group that wants to play together: the balance of a room keeps the people of a party on one team. Create a party, then invite people with a click on their name."
            : "Join a room together and press Balance: the party ends up on one team.");
    // An invitation you are not looking at is an unread notice in the tabs
    if (dockTabs.getTabCount() > 3
        && !invitations.isEmpty()
        && dockTabs.getSelectedIndex() != 3) dockTabs.setTitleAt(3, "PARTIES \u25cf");
  }

  @Override
  public void onPartyChanged() {
    SwingUtilities.invokeLater(
        () -> {
          // A system property accepts the first invitation without asking
          if (System.getProperty("neroxis.launcher.acceptparty") != null) {
            client.getPartyInvitations().keySet().stream()
                .findFirst()
                .ifPresent(party -> client.answerPartyInvitation(party, true));
          }

          // A new party invitation plays a sound and is noted in the chat
          var invitations = client.getPartyInvitations().size();
          if (invitations > shownInvitations) {
            notifySound("", true);
            append(
                chat,
                null,
                "You were invited to a party: open PARTIES to answer.",
                BarLauncher.ACCENT);
          }
          shownInvitations = invitations;
          showParty();

          // The joined room shows the party as well
          if (client.getJoinedBattle() != null) updateRoom();
        });
  }

  /** Account state of the service login. */
  private record Account(
      boolean prime,
      boolean lifetime,
      long until,
      String source,
      String creator,
      boolean primeRequired,
      String checkout,
      String checkoutPaypal,
      double price,
      String creatorCode,
      int creatorSales,
      double creatorEarned,
      double creatorPaid) {
    static Account parse(String json) {
      return new Account(
          value(json, "prime").equals("true"),
          value(json, "lifetime").equals("true"),
          number(value(json, "until")).longValue(),
          value(json, "source"),
          value(json, "creator"),
          value(json, "primeRequired").equals("true"),
          value(json, "checkout"),
          value(json, "checkoutPaypal"),
          number(value(json, "price")),
          value(json, "code"),
          number(value(json, "sales")).intValue(),
          number(value(json, "earned")),
          number(value(json, "paidOut")));
    }

    private static String value(String json, String key) {
      var matcher =
          Pattern.compile("\"" + key + "\":\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)")
              .matcher(json);
      if (!matcher.find()) return "";
      var text = matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
      return text.equals("null") ? "" : text.replace("\\/", "/");
    }

    private static Double number(String text) {
      try {
        return Double.parseDouble(text);
      } catch (NumberFormatException e) {
        return 0.0;
      }
    }
  }

  /** The checkmark of verified players, gold or blue. */
  String badgeHtml(String name) {
    var kind = name == null ? null : badges.get(name.toLowerCase(Locale.ROOT));
    return kind == null
        ? ""
        : " <span style='color:"
            + (kind.equals("gold") ? "#f0c040" : "#3b9dff")
            + "'>\u2714</span>";
  }

  Color badgeColour(String name) {
    var kind = name == null ? null : badges.get(name.toLowerCase(Locale.ROOT));
    return kind == null
        ? null
        : kind.equals("gold") ? new Color(240, 192, 64) : new Color(59, 157, 255);
  }

  private void refreshBadges() {
    if (!client.isLoggedIn()) return;
    var url = mapServiceUrl().replaceAll("/find/?$", "") + "/account/badges";
    var loader =
        new Thread(
            () -> {
              try {
                var response =
                    HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(6))
                        .build()
                        .send(
                            HttpRequest.newBuilder(URI.create(url))
                                .timeout(Duration.ofSeconds(8))
                                .build(),
                            HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) return;
                var found = new HashMap<String, String>();
                for (var kind : new String[] {"blue", "gold"}) {
                  var list =
                      Pattern.compile("\"" + kind + "\":\\s*\\[([^\\]]*)\\]")
                          .matcher(response.body());
                  if (!list.find()) continue;
                  var name = Pattern.compile("\"([^\"]+)\"").matcher(list.group(1));
                  while (name.find()) found.put(name.group(1).toLowerCase(Locale.ROOT), kind);
                }
                if (found.equals(badges)) return;
                badges = found;
                SwingUtilities.invokeLater(
                    () -> {
                      updateBadge();
                      playerList.repaint();
                      friendList.repaint();
                      host.lobbyChanged();
                      if (client.getJoinedBattle() != null) updateRoom();
                    });
              } catch (IOException | RuntimeException ignored) {
              } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
              }
            },
            "badges");
    loader.setDaemon(true);
    loader.start();
  }

  private void refreshAccount(Runnable after) {
    refreshBadges();
    if (!badgeTimer.isRunning()) badgeTimer.start();
    if (!statusTimer.isRunning()) {
      Toolkit.getDefaultToolkit().addAWTEventListener(e -> IdleTime.touched(), 0x38);
      statusTimer.start();
    }
    var user = client.getUserName();
    if (user == null || !client.isLoggedIn()) return;
    var url =
        mapServiceUrl().replaceAll("/find/?$", "")
            + "/account?user="
            + URLEncoder.encode(user, StandardCharsets.UTF_8);
    var loader =
        new Thread(
            () -> {
              try {
                var response =
                    HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(6))
                        .build()
                        .send(
                            HttpRequest.newBuilder(URI.create(url))
                                .timeout(Duration.ofSeconds(8))
                                .build(),
                            HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200 && response.body().contains("\"prime\""))
                  account = Account.parse(response.body());
              } catch (IOException | RuntimeException ignored) {
              } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
              }
              SwingUtilities.invokeLater(
                  () -> {
                    showAccount();
                    greetAccount();
                    if (after != null) after.run();
                  });
            },
            "account");
    loader.setDaemon(true);
    loader.start();
  }

  /** Greets the account once per user: the trial welcome, the trial end notice or the Prime question. */
  private void greetAccount() {
    var current = account;
    var user = client.getUserName();
    if (current == null
        || user == null
        || !current.primeRequired()
        || (System.getProperty("neroxis.launcher.screenshot") != null
            && System.getProperty("neroxis.launcher.greet") == null)) return;
    if (user.equalsIgnoreCase(greetedUser)) return;
    greetedUser = user;
    var key = "trial.welcomed." + user.toLowerCase(Locale.ROOT);
    var until = new SimpleDateFormat("d MMMM yyyy").format(new Date(current.until() * 1000L));
    var daysLeft = (current.until() * 1000L - System.currentTimeMillis()) / 86_400_000L;
    if (current.prime() && current.source().equals("trial") && !flag(key, false)) {
      // The first sign-in of a brand new account: the welcome package, exactly once
      settings.setProperty(key, "true");
      saveSettings();
      showTrialWelcome(user, until, "$" + String.format(Locale.ROOT, "%.0f", current.price()));
    } else if (current.prime() && current.source().equals("trial") && daysLeft <= 7) {
      append(
          chat,
          null,
          "Your free time on Eclipse ends "
              + until
              + ". Prime keeps you playing: your name, View profile.",
          BUSY);
    } else if (!current.prime()) {
      // The free time is over: offer Prime
      var choices = new Object[] {"Get Prime", "Later"};
      if (JOptionPane.showOptionDialog(
              host.frame(),
              "<html><div style='width:340px'>Your free time on Eclipse ended "
                  + until
                  + ".<br><br>Eclipse Prime is $"
                  + String.format(Locale.ROOT, "%.0f", current.price())
                  + " a month and keeps you playing: games on generated maps and the rooms of this server.</div></html>",
              "Prime account",
              JOptionPane.DEFAULT_OPTION,
              JOptionPane.INFORMATION_MESSAGE,
              null,
              choices,
              choices[0])
          == 0) showProfile();
    }
  }

  /** Whether the action may go ahead; where Prime is needed and missing, offers the profile and refuses. */
  boolean requirePrime(String what) {
    var current = account;
    if (current == null || !current.primeRequired() || current.prime()) return true;
    var choices = new Object[] {"Get Prime", "Cancel"};
    if (JOptionPane.showOptionDialog(
            host.frame(),
            "You need a Prime account to "
                + what
                + " on Eclipse.\n"
                + "Your free time is over. Prime is the access to the custom map generator and its rooms;\n"
                + "Beyond All Reason itself stays free on the official servers.",
            "Prime account",
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.INFORMATION_MESSAGE,
            null,
            choices,
            choices[0])
        == 0) showProfile();
    return false;
  }

  private void showAccount() {
    var current = account;
    paypalButton.setVisible(current != null && !current.checkoutPaypal().isBlank());
    profileName.setText(client.getUserName() != null ? client.getUserName() : " ");
    if (current == null) {
      profilePrime.setText(
          "<html><span style='color:#8c94a3'>This server has no accounts service, everybody plays for free.</span></html>");
      profileCreator.setText(" ");
      return;
    }
    var until =
        new SimpleDateFormat("d MMMM yyyy").format(new Date(current.until() * 1000L));
    var state =
        current.lifetime()
            ? "<b style='color:#f0c040'>\u2605 Prime</b> for life"
            : !current.prime()
                ? "<b style='color:#ff6054'>No Prime</b>, your free time ended " + until
                : current.source().equals("trial")
                    ? "<b style='color:#5cd66e'>Free time</b> until "
                        + until
                        + ", every new account starts with three months"
                    : "<b style='color:#f0c040'>\u2605 Prime</b> until " + until;
    profilePrime.setText(
        "<html><div style='width:330px'>"
            + state
            + (current.creator().isEmpty()
                ? ""
                : "<br><span style='color:#8c94a3'>Supporting the creator code "
                    + current.creator()
                    + "</span>")
            + "</div></html>");
    profileCreator.setText(
        current.creatorCode().isEmpty()
            ? " "
            : "<html><div style='width:330px'><b>Your creator code: "
                + current.creatorCode()
                + "</b><br>"
                + current.creatorSales()
                + " payments with your code, "
                + String.format(
                    Locale.ROOT,
                    "$%.2f earned, $%.2f paid out",
                    current.creatorEarned(),
                    current.creatorPaid())
                + "</div></html>");
  }

  void showProfile() {
    if (!client.isLoggedIn()) {
      showLogin();
      return;
    }
    if (profileDialog == null) {
      profileDialog =
          new JDialog(
              host.frame(), "Profile", System.getProperty("neroxis.launcher.screenshot") == null);
      profileName.setFont(profileName.getFont().deriveFont(Font.PLAIN, 26f));
      profileName.setForeground(BarLauncher.TEXT);
      profilePrime.setForeground(BarLauncher.TEXT);
      profileCreator.setForeground(BarLauncher.TEXT);
      var prime = new JButton("\u2605  Prime account");
      prime.setBackground(BarLauncher.ACCENT);
      prime.setForeground(new Color(0x19, 0x12, 0x08));
      prime.setFont(prime.getFont().deriveFont(Font.BOLD, 15f));
      prime.addActionListener(e -> openCheckout(false));
      paypalButton.setBackground(new Color(0x00, 0x70, 0xba));
      paypalButton.setForeground(Color.WHITE);
      paypalButton.setFont(paypalButton.getFont().deriveFont(Font.BOLD, 13f));
      paypalButton.addActionListener(e -> openCheckout(true));
      var price =
          new JLabel(
              "<html><div style='width:330px'>Prime is your access to Eclipse: games on custom generated maps, the rooms and everything around them. $10 a month, it starts when your free time is over. Beyond All Reason itself stays free on the official servers.</div></html>");
      price.setForeground(BarLauncher.MUTED);
      var code = new JTextField();
      code.putClientProperty("JTextField.placeholderText", "Promo code or creator code");
      var redeem = new JButton("Redeem");
      Runnable send =
          () -> {
            var text = code.getText().trim();
            if (!text.matches("[A-Za-z0-9_-]{3,32}")) {
              profileStatus.setForeground(BUSY);
              profileStatus.setText("Codes have 3 to 32 letters and digits");
            } else if (client.redeem(text)) {
              profileStatus.setForeground(BarLauncher.MUTED);
              profileStatus.setText("Checking the code...");
              code.setText("");
            } else {
              profileStatus.setForeground(ERROR);
              profileStatus.setText("No room of the server is online to check the code");
            }
          };
      redeem.addActionListener(e -> send.run());
      code.addActionListener(e -> send.run());
      var codeRow = new JPanel(new BorderLayout(8, 0));
      codeRow.setOpaque(false);
      codeRow.add(code, BorderLayout.CENTER);
      codeRow.add(redeem, BorderLayout.EAST);
      var close = new JButton("Close");
      close.addActionListener(e -> profileDialog.setVisible(false));

      var content = new JPanel();
      content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
      content.setBackground(BarLauncher.BACKGROUND);
      content.setBorder(BorderFactory.createEmptyBorder(22, 26, 20, 26));
      var gaps = new int[] {10, 18, 6, 6, 18, 8, 16, 18};
      var parts =
          new JComponent[] {
            profileName,
            profilePrime,
            prime,
            paypalButton,
            price,
            codeRow,
            profileStatus,
            profileCreator,
            close
          };
      for (var i = 0; i < parts.length; i++) {
        parts[i].setAlignmentX(Component.LEFT_ALIGNMENT);
        if (parts[i] instanceof JButton || parts[i] == codeRow) {
          parts[i].setMaximumSize(new Dimension(4000, parts[i] == prime ? 46 : 36));
        }
        content.add(parts[i]);
        if (i < gaps.length) content.add(Box.createVerticalStrut(gaps[i]));
      }
      profileDialog.setContentPane(content);
      profileDialog.setSize(480, 560);
    }
    profileStatus.setText(" ");
    // Show what is known at once, the account fetch replaces it again a moment later
    showAccount();
    refreshAccount(null);
    profileDialog.setLocationRelativeTo(host.frame());
    profileDialog.setVisible(true);
  }

  private void openCheckout(boolean paypal) {
    var current = account;
    var page = current == null ? "" : paypal ? current.checkoutPaypal() : current.checkout();
    if (page.isBlank()) {
      JOptionPane.showMessageDialog(
          profileDialog,
          "The checkout is not open yet.\nUntil it is, nobody needs Prime to play on Eclipse.",
          "Prime account",
          JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    try {
      // The checkout page gets the account name as its reference
      var separator = page.contains("?") ? "&" : "?";
      Desktop.getDesktop()
          .browse(
              URI.create(
                  page
                      + separator
                      + (paypal ? "custom_id=" : "client_reference_id=")
                      + URLEncoder.encode(client.getUserName(), StandardCharsets.UTF_8)));
    } catch (IOException | RuntimeException e) {
      JOptionPane.showMessageDialog(profileDialog, "Could not open the browser: " + page);
    }
  }

  private static String image(Path file, int width, int height) {
    return file == null
        ? ""
        : "<td valign='middle' style='padding-right:5px'><img src='"
            + file.toUri()
            + "' width='"
            + width
            + "' height='"
            + height
            + "'></td>";
  }
}
