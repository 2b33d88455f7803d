package com.calritra.neroxis.generator.bar;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;

final class LobbyUi implements LobbyClient.Listener {

  private final Host host;

  private final LobbyClient client = new LobbyClient(this);
  private final Properties settings = new Properties();
  private final JTabbedPane dockTabs =
      new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT) {
        @Override
        public void setTitleAt(int index, String title) {
          super.setTitleAt(index, title);
          fitDockTabs();
        }
      };
  private final JTextPane chat = chatPane();
  private final JTextField chatInput = new JTextField();
  private final JList<String> friendList = new JList<>(friendModel);
  private final JList<String> playerList = new JList<>(playerModel);
  private final JTextField friendInput = new JTextField();
  private final JTextPane roomChat = chatPane();
  private final JPanel partyPanel = new JPanel();
  private final JButton createPartyButton = new JButton("Create party");
  private final JTextArea partyHint = wrappingText();
  private String shownMap;
  private boolean mapReady;
  private JDialog loginDialog;
  private JLabel loginStatus;
  private JDialog registerDialog;
  private JLabel registerStatus;
  private boolean registering;
  private boolean staySignedIn = true;
  private String pendingUser;

  private String pendingHash;
  private boolean signingIn;

  void showLogin() {
    if (loginDialog == null) {
      loginDialog =
          new JDialog(
              host.frame(),
              "Sign in",
              System.getProperty("neroxis.launcher.screenshot") == null);
      JTextField server = new JTextField(setting("server", "203.0.113.10"));
      JTextField port = new JTextField(setting("port", "8200"));
      JCheckBox tls =
          new JCheckBox(
              "Encrypted connection (TLS, port 8201)", Boolean.parseBoolean(setting("tls", "false")));
      JTextField user = new JTextField(setting("user", ""));
      JPasswordField password = new JPasswordField();
      JTextField mapService =
          new JTextField(setting("mapservice", "http://203.0.113.10:8090/find"));
      mapService.setToolTipText("Where maps of this server are downloaded from (find API)");
      loginStatus = new JLabel(" ");
      loginStatus.setForeground(BarLauncher.MUTED);

      JPanel form = new JPanel();
      form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
      form.setOpaque(false);
      form.add(formRows(new Object[][] {{"User name", user}, {"Password", password}}));
      JCheckBox stay = new JCheckBox("Stay signed in on this computer", true);
      stay.setOpaque(false);
      stay.setAlignmentX(Component.LEFT_ALIGNMENT);
      stay.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
      stay.addActionListener(e -> staySignedIn = stay.isSelected());
      form.add(stay);
      JPanel serverRows =
          formRows(
              new Object[][] {
                {"Server", server}, {"Port", port}, {"", tls}, {"Map service", mapService}
              });
      serverRows.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
      serverRows.setVisible(false);
      JButton serverToggle = new JButton("Server settings");
      serverToggle.setBorderPainted(false);
      serverToggle.setContentAreaFilled(false);
      serverToggle.setForeground(BarLauncher.MUTED);
      serverToggle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      serverToggle.setAlignmentX(Component.LEFT_ALIGNMENT);
      serverToggle.setMargin(new Insets(8, 0, 0, 0));
      serverToggle.addActionListener(
          e -> {
            serverRows.setVisible(!serverRows.isVisible());
            loginDialog.pack();
            loginDialog.setSize(Math.max(430, loginDialog.getWidth()), loginDialog.getHeight());
          });
      form.add(serverToggle);
      form.add(serverRows);

      JButton signIn = new JButton("SIGN IN");
      signIn.putClientProperty("JButton.buttonType", "roundRect");
      signIn.setBackground(BarLauncher.ACCENT);
      signIn.setForeground(new Color(25, 18, 8));
      signIn.setFont(signIn.getFont().deriveFont(Font.BOLD, 14f));
      JButton register = new JButton("Create account");
      register.putClientProperty("JButton.buttonType", "roundRect");

      Runnable store =
          () -> {
            settings.setProperty("server", server.getText().trim());
            settings.setProperty("port", port.getText().trim());
            settings.setProperty("tls", String.valueOf(tls.isSelected()));
            settings.setProperty("user", user.getText().trim());
            settings.setProperty("mapservice", mapService.getText().trim());
            saveSettings();
          };
      signIn.addActionListener(
          e -> {
            store.run();
            connect(user.getText().trim(), password.getPassword(), null);
          });
      register.addActionListener(
          e -> {
            store.run();
            loginDialog.setVisible(false);
            showRegister();
          });
      password.addActionListener(e -> signIn.doClick());

      JPanel buttons = new JPanel(new GridLayout(1, 2, 10, 0));
      buttons.setOpaque(false);
      buttons.add(register);
      buttons.add(signIn);

      JLabel heading = new JLabel("Sign in");
      heading.setFont(heading.getFont().deriveFont(Font.BOLD, 20f));
      heading.setForeground(BarLauncher.TEXT);
      JPanel top = new JPanel(new BorderLayout(0, 6));
      top.setOpaque(false);
      top.add(heading, BorderLayout.NORTH);

      JPanel bottom = new JPanel(new BorderLayout(0, 10));
      bottom.setOpaque(false);
      bottom.add(loginStatus, BorderLayout.NORTH);
      bottom.add(buttons, BorderLayout.CENTER);

      JPanel root = new JPanel(new BorderLayout(0, 16));
      root.setBackground(BarLauncher.BACKGROUND);
      root.setBorder(BorderFactory.createEmptyBorder(20, 24, 20, 24));
      root.add(top, BorderLayout.NORTH);
      root.add(form, BorderLayout.CENTER);
      root.add(bottom, BorderLayout.SOUTH);
      loginDialog.setContentPane(root);
      loginDialog.pack();
      loginDialog.setSize(Math.max(430, loginDialog.getWidth()), loginDialog.getHeight() + 10);
    }
    loginStatus.setText(" ");
    loginDialog.setLocationRelativeTo(host.frame());
    loginDialog.setVisible(true);
  }

  private static JPanel formRows(Object[][] rows) {
    JPanel panel = new JPanel(new GridLayout(0, 2, 8, 10));
    panel.setOpaque(false);
    panel.setAlignmentX(Component.LEFT_ALIGNMENT);
    for (Object[] row : rows) {
      JLabel label = new JLabel((String) row[0]);
      label.setForeground(BarLauncher.TEXT);
      panel.add(label);
      panel.add((Component) row[1]);
    }
    return panel;
  }

  void showRegister() {
    if (registerDialog == null) {
      registerDialog =
          new JDialog(
              host.frame(),
              "Create account",
              System.getProperty("neroxis.launcher.screenshot") == null);
      JTextField user = new JTextField();
      JTextField email = new JTextField();
      JPasswordField password = new JPasswordField();
      JPasswordField confirm = new JPasswordField();
      registerStatus = new JLabel(" ");
      JButton create = new JButton("CREATE ACCOUNT");
      create.putClientProperty("JButton.buttonType", "roundRect");
      create.setBackground(BarLauncher.ACCENT);
      create.setForeground(new Color(25, 18, 8));
      create.setFont(create.getFont().deriveFont(Font.BOLD, 14f));
      create.setPreferredSize(new Dimension(100, 40));
      create.addActionListener(
          e -> {
            String name = user.getText().trim();
            String problem =
                !name.matches("[A-Za-z0-9_\\[\\]]{2,20}")
                    ? "User name: 2 to 20 letters, digits or _"
                    : !email.getText().trim().matches("\\S+@\\S+\\.\\S+")
                        ? "Enter your email address"
                        : password.getPassword().length < 6
                            ? "The password needs at least 6 characters"
                            : !Arrays.equals(password.getPassword(), confirm.getPassword())
                                ? "The passwords are not the same"
                                : null;
            if (problem != null) {
              registerStatus.setForeground(ERROR);
              registerStatus.setText(problem);
              return;
            }
            settings.setProperty("user", name);
            saveSettings();
            registering = true;
            registerStatus.setForeground(BarLauncher.MUTED);
            registerStatus.setText("Creating the account...");
            connect(name, password.getPassword(), email.getText().trim());
            password.setText("");
            confirm.setText("");
          });
      confirm.addActionListener(e -> create.doClick());

      JLabel heading = new JLabel("Create account");
      heading.setFont(heading.getFont().deriveFont(Font.BOLD, 20f));
      heading.setForeground(BarLauncher.TEXT);
      JPanel bottom = new JPanel(new BorderLayout(0, 10));
      bottom.setOpaque(false);
      bottom.add(registerStatus, BorderLayout.NORTH);
      bottom.add(create, BorderLayout.CENTER);

      JPanel root = new JPanel(new BorderLayout(0, 16));
      root.setBackground(BarLauncher.BACKGROUND);
      root.setBorder(BorderFactory.createEmptyBorder(20, 24, 20, 24));
      root.add(heading, BorderLayout.NORTH);
      root.add(
          formRows(
              new Object[][] {
                {"User name", user},
                {"Email address", email},
                {"Password", password},
                {"Confirm password", confirm}
              }),
          BorderLayout.CENTER);
      root.add(bottom, BorderLayout.SOUTH);
      registerDialog.setContentPane(root);
      registerDialog.pack();
      registerDialog.setSize(Math.max(430, registerDialog.getWidth()), registerDialog.getHeight() + 10);
    }
    registerStatus.setText(" ");
    registerDialog.setLocationRelativeTo(host.frame());
    registerDialog.setVisible(true);
  }

  void connect(String user, char[] password, String registerEmail) {
    int port;
    try {
      port = Integer.parseInt(setting("port", "8200").trim());
    } catch (NumberFormatException e) {
      port = 8200;
    }
    if (user.isEmpty() || password.length == 0) {
      if (loginStatus != null) {
        loginStatus.setText("Enter a user name and a password");
      }
      return;
    }
    signingIn = true;
    updateBadge();
    if (loginStatus != null) {
      loginStatus.setForeground(BarLauncher.MUTED);
      loginStatus.setText("Connecting to " + serverName() + "...");
    }
    pendingUser = user;
    pendingHash = LobbyClient.hashPassword(password);
    java.util.Arrays.fill(password, '\0');
    client.connectWithHash(
        serverName(),
        port,
        Boolean.parseBoolean(setting("tls", "false")),
        user,
        pendingHash,
        registerEmail);
  }

  private void signInWithStoredLogin() {
    int port;
    try {
      port = Integer.parseInt(setting("port", "8200").trim());
    } catch (NumberFormatException e) {
      port = 8200;
    }
    signingIn = true;
    updateBadge();
    client.connectWithHash(
        serverName(),
        port,
        Boolean.parseBoolean(setting("tls", "false")),
        settings.getProperty("user"),
        settings.getProperty("login"),
        null);
  }

  private void saveSettings() {
    try (OutputStream stream = Files.newOutputStream(host.home().resolve("launcher.properties"))) {
      settings.store(
          stream,
          "Eclipse launcher (the password is never stored; \"login\" is the hash the lobby"
              + " protocol sends, sign out removes it)");
    } catch (IOException ignored) {
    }
  }

  JComponent dock() {
    JPanel dock = new JPanel(new BorderLayout());
    dock.setBackground(BarLauncher.BACKGROUND);
    dock.setBorder(BorderFactory.createEmptyBorder(10, 6, 14, 16));
    dock.setPreferredSize(new Dimension(340, 100));
    dock.setMinimumSize(new Dimension(0, 0));

    JPanel chatTab = new JPanel(new BorderLayout(0, 8));
    chatTab.setOpaque(false);
    chatTab.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
    installNameClicks(chat);
    installNameClicks(roomChat);
    chatTab.add(scroll(chat), BorderLayout.CENTER);
    chatInput.putClientProperty("JTextField.placeholderText", "Message #main   (/w name message = whisper)");
    chatInput.addActionListener(e -> sendChat());
    chatTab.add(chatInput, BorderLayout.SOUTH);

    JPanel friendsTab = new JPanel(new BorderLayout(0, 8));
    friendsTab.setOpaque(false);
    friendsTab.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
    friendList.setCellRenderer(new PersonRenderer(true));
    friendList.setBackground(BarLauncher.CARD);
    friendList.setFixedCellHeight(40);
    friendList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    friendList.addMouseListener(personMenu(friendList, true));
    friendsTab.add(scroll(friendList), BorderLayout.CENTER);

    partyPanel.setLayout(new BoxLayout(partyPanel, BoxLayout.Y_AXIS));
    partyPanel.setOpaque(false);

    JPanel add = new JPanel(new BorderLayout(6, 0));
    add.setOpaque(false);
    friendInput.putClientProperty("JTextField.placeholderText", "Add a friend by name");
    JButton addButton = new JButton("Add");
    Runnable request =
        () -> {
          if (!friendInput.getText().isBlank() && client.isLoggedIn()) {
            client.requestFriend(friendInput.getText());
            append(chat, null, "Friend request sent to " + friendInput.getText().trim(), BarLauncher.MUTED);
            friendInput.setText("");
          }
        };
    addButton.addActionListener(e -> request.run());
    friendInput.addActionListener(e -> request.run());
    add.add(friendInput, BorderLayout.CENTER);
    add.add(addButton, BorderLayout.EAST);
    friendsTab.add(add, BorderLayout.SOUTH);

    JPanel playersTab = new JPanel(new BorderLayout());
    playersTab.setOpaque(false);
    playersTab.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
    playerList.setCellRenderer(new PersonRenderer(false));
    playerList.setBackground(BarLauncher.CARD);
    playerList.setFixedCellHeight(34);
    playerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    playerList.addMouseListener(personMenu(playerList, false));
    playersTab.add(scroll(playerList), BorderLayout.CENTER);

    dockTabs.addTab("CHAT", chatTab);
    dockTabs.addTab("FRIENDS", friendsTab);
    dockTabs.addTab("PLAYERS", playersTab);
    JLabel partiesTitle = new JLabel("Parties");
    partiesTitle.setForeground(BarLauncher.TEXT);
    partiesTitle.setFont(partiesTitle.getFont().deriveFont(Font.PLAIN, 19f));
    createPartyButton.addActionListener(
        e -> {
          if (!client.isLoggedIn()) {
            showLogin();
          } else {
            client.createParty();
          }
        });
    JPanel partiesHead = new JPanel(new BorderLayout());
    partiesHead.setOpaque(false);
    partiesHead.add(partiesTitle, BorderLayout.WEST);
    partiesHead.add(createPartyButton, BorderLayout.EAST);
    partyHint.setFont(new JLabel().getFont());
    JPanel partiesTop = new JPanel();
    partiesTop.setLayout(new BoxLayout(partiesTop, BoxLayout.Y_AXIS));
    partiesTop.setOpaque(false);
    for (JComponent part : new JComponent[] {partiesHead, partyPanel, partyHint}) {
      part.setAlignmentX(Component.LEFT_ALIGNMENT);
      partiesTop.add(part);
      partiesTop.add(Box.createVerticalStrut(10));
    }
    JPanel partiesTab = new JPanel(new BorderLayout());
    partiesTab.setOpaque(false);
    partiesTab.setBorder(BorderFactory.createEmptyBorder(12, 4, 0, 4));
    partiesTab.add(partiesTop, BorderLayout.NORTH);
    dockTabs.addTab("PARTIES", partiesTab);
    dockTabs.addTab("<html><span style='font-size:12px'>&#9881;</span></html>", buildSettingsTab());
    dockTabs.setToolTipTextAt(4, "Settings");
    dockTabs.addChangeListener(
        e -> {
          if (dockTabs.getSelectedIndex() == 3) {
            dockTabs.setTitleAt(3, "PARTIES");
          }
        });
    showParty();
    dockTabs.setFont(dockTabs.getFont().deriveFont(Font.BOLD, 10.5f));
    dockTabs.putClientProperty("JTabbedPane.tabInsets", new Insets(8, 9, 8, 9));
    dockTabs.addComponentListener(
        new ComponentAdapter() {
          @Override
          public void componentResized(ComponentEvent event) {
            fitDockTabs();
          }
        });
    dockTabs.putClientProperty("JTabbedPane.tabWidthMode", "preferred");
    dockTabs.putClientProperty("JTabbedPane.tabAreaAlignment", "fill");
    dockTabs.putClientProperty("JTabbedPane.scrollButtonsPolicy", "asNeededSingle");
    dockTabs.putClientProperty("JTabbedPane.tabsPopupPolicy", "never");
    dock.add(dockTabs, BorderLayout.CENTER);
    append(chat, null, "Sign in to chat with everybody on the server.", BarLauncher.MUTED);
    return dock;
  }

  private final JComboBox<String> displayChoice = new JComboBox<>();

  private boolean displayUpdating;

  private int shownInvitations;

  private String greetedUser;

  String setting(String key, String fallback) {
    return settings.getProperty(key, fallback);
  }

  int settingNumber(String key, int fallback) {
    try {
      return Integer.parseInt(settings.getProperty(key, String.valueOf(fallback)));
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  Rectangle savedWindow() {
    String[] parts = settings.getProperty("window", "").split(",");
    try {
      return parts.length == 4
          ? new Rectangle(
              Integer.parseInt(parts[0]),
              Integer.parseInt(parts[1]),
              Math.max(1280, Integer.parseInt(parts[2])),
              Math.max(720, Integer.parseInt(parts[3])))
          : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  void saveWindow(Rectangle bounds) {
    settings.setProperty("window", bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height);
    saveSettings();
  }

  void displayChanged(String mode, int screen) {
    settings.setProperty("display", mode);
    if (screen >= 0) {
      settings.setProperty("screen", String.valueOf(screen));
    }
    saveSettings();
    if (displayChoice.getItemCount() < 3) {
      return;
    }
    displayUpdating = true;
    displayChoice.setSelectedIndex("fullscreen".equals(mode) ? 0 : "maximized".equals(mode) ? 1 : 2);
    displayUpdating = false;
  }

  JSplitPane split(
      int orientation,
      JComponent first,
      JComponent second,
      String key,
      int fallback,
      double resizeWeight) {
    JSplitPane pane = new JSplitPane(orientation, true, first, second);
    pane.setOpaque(false);
    pane.setBorder(null);
    pane.setOneTouchExpandable(true);
    pane.setDividerSize(9);
    pane.setResizeWeight(resizeWeight);
    pane.putClientProperty("JSplitPane.expandableSide", null);
    // A negative saved value is the divider's distance from the far edge.
    int saved = settingNumber(key, fallback);
    if (saved >= 0) {
      pane.setDividerLocation(saved);
    } else {
      pane.addComponentListener(
          new ComponentAdapter() {
            private boolean placed;

            @Override
            public void componentResized(ComponentEvent event) {
              int length = orientation == JSplitPane.HORIZONTAL_SPLIT ? pane.getWidth() : pane.getHeight();
              if (!placed && length > 0) {
                placed = true;
                pane.setDividerLocation(Math.max(200, length + saved));
              }
            }
          });
    }
    Timer save =
        new Timer(
            700,
            e -> {
              int length = orientation == JSplitPane.HORIZONTAL_SPLIT ? pane.getWidth() : pane.getHeight();
              int location = pane.getDividerLocation();
              settings.setProperty(
                  key, String.valueOf(saved >= 0 ? location : Math.min(-1, location - length)));
              saveSettings();
            });
    save.setRepeats(false);
    pane.addPropertyChangeListener(
        "dividerLocation",
        e -> {
          if (pane.isShowing()) {
            save.restart();
          }
        });
    return pane;
  }

  void recheckMap() {
    if (client.getJoinedBattle() != null && !mapReady) {
      shownMap = null;
      updateRoom();
    }
  }

  boolean flag(String key, boolean fallback) {
    return Boolean.parseBoolean(settings.getProperty(key, String.valueOf(fallback)));
  }

  private void applyChatFont() {
    float size = settingNumber("chatfont", 13);
    for (JTextPane pane : new JTextPane[] {chat, roomChat}) {
      pane.putClientProperty("JEditorPane.honorDisplayProperties", true);
      pane.setFont(pane.getFont().deriveFont(size));
    }
  }

  private int soundVolume() {
    try {
      return Integer.parseInt(settings.getProperty("soundvolume", "70"));
    } catch (NumberFormatException e) {
      return 70;
    }
  }

  private static final Color ERROR = new Color(255, 96, 84);
}
