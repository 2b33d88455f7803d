package com.calritra.neroxis.generator.bar;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * The Beyond All Reason launcher window: the game list with its map thumbnails, and the dialog that creates a game or
 * changes the map of the open room.
 */
public final class BarLauncher {

  static final Color TEXT = new Color(0xE2E6ED);
  static final Color ACCENT = new Color(0xF0962E);

  private static final String[] LAND_STYLES = {"BASIC", "VALLEY", "LAND_BRIDGE", "LITTLE_MOUNTAIN", "MOUNTAIN_RANGE",
      "MULTILEVEL", "FRACTAL_LAND", "DROP_PLATEAU", "CENTER_LAKE"};
  private static final int[] SIZE_VALUES = {0, 256, 384, 512, 640, 768, 1024};

  private final JFrame frame = new JFrame("Eclipse");
  private volatile Map<String, OfficialMap> officialInfo;
  private final JSpinner playersPerTeam = new JSpinner(new SpinnerNumberModel(1, 1, 8, 1));
  private final JComboBox<String> teams = new JComboBox<>(new String[]{"2 teams", "3 teams", "4 teams", "Free for all"});
  private final JComboBox<String> size = new JComboBox<>(SIZES);
  private final JComboBox<String> style = new JComboBox<>(STYLES);
  private final JComboBox<String> symmetry = new JComboBox<>(SYMMETRIES);
  private final JSpinner metalBase = new JSpinner(new SpinnerNumberModel(2.0, 0.5, 10.0, 0.1));
  private final JSpinner metalMax = new JSpinner(new SpinnerNumberModel(3.5, 0.5, 10.0, 0.1));
  private final JCheckBox metalUniform = new JCheckBox("All metal spots equal");
  private final JSlider reclaim = new JSlider(0, 80, 10);
  private final JTextField mapName = new JTextField();

  private final JLabel title = new JLabel("No map selected");

  /** Map thumbnails, cached by map archive. */
  private final Map<Path, ImageIcon> thumbnails = new ConcurrentHashMap<>();
  private final JPanel tiles = new ScrollablePanel();
  private Tile selectedTile;
  private final PreviewPanel gamePreview;
  private JDialog createDialog;
  private BufferedImage shownSigil;
  private Runnable createUpdate;
  /** Whether the combined map chooser creates a new battle or changes the map of the open room. */
  private boolean createForRoom;
  /** The game type column of the create-game dialog, hidden when changing the map. */
  private JComponent createTypeColumn;
  private final JTextField gameName;
  private final JTextField createSearch;
  private final JList<MapEntry> createList;
  private final JLabel createStatus;

  private static final MapEntry GENERATOR_ENTRY =
      new MapEntry(null, "Map generator", "A new random map with the settings on the right", List.of(), "", true);

  private record OfficialMap(String springName, String displayName, String description, String author, int width,
      int height, int playersMin, int playersMax, List<String> gameTypes, List<String> terrain, List<String> pools,
      String previewUrl, String fileName) {

  }

  /** A playable map, with its start positions. */
  private record MapEntry(Path archive, String name, String description, List<float[]> starts, String mapFile,
      boolean generated) {

    @Override
    public String toString() {
      return name;
    }

    String label() {
      return generated ? BarLauncher.mapLabel(name) : name;
    }
  }

  /** One entry of the game list: an online battle, or a recorded game when {@code record} is set. */
  private record Tile(String host, String players, boolean locked, List<String> people, Object key, String title,
      String mapName, String summary, String status, Color statusColor, String details, String action, Runnable open,
      GameRecord record) {

  }

  /** A tile in the grid view. */
  private final class GameTile extends JPanel {

    private static final int HEIGHT = 140;
    private static final int GLOW = 10;

    private final Tile tile;

    GameTile(Tile tile) {
      this.tile = tile;
      setOpaque(false);
      setPreferredSize(new Dimension(392, 160));
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent event) {
          selectTile(tile);
          if (event.getClickCount() == 2) {
              tile.open().run();
          }
        }
      });
    }

    /** A small person icon: a round head above shoulders. */
    private static void person(Graphics2D g, int x, int y) {
      g.fillOval(x + 3, y, 7, 7);
      g.fillArc(x, y + 8, 13, 12, 0, 180);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics.create();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      // Tiles are matched by key, not identity, so a selection survives a rebuilt game list whose
      // tiles are new records.
      boolean selected = selectedTile != null && tile.key().equals(selectedTile.key());
      // The panel reserves GLOW pixels on every side for the outer glow, so a 392 by 160 tile
      // paints a 372 by 140 body.
      int width = getWidth() - 2 * GLOW;
      int height = getHeight() - 2 * GLOW;

      // online games glow outside the tile in their status color
      boolean glows = tile.record() == null;
      if (glows) {
        Color glow = tile.statusColor();
        // Draws rings from the outermost inwards; fade runs from 0.1 at i = 10 to 1 at i = 1, so
        // alpha falls cubically from 98 at the edge of the tile to 3 at the outer ring.
        for (int i = GLOW; i >= 1; i--) {
          float fade = 1 - (i - 1f) / GLOW;
          int alpha = Math.round(95 * fade * fade * fade) + 3;
          g.setColor(new Color(glow.getRed(), glow.getGreen(), glow.getBlue(), alpha));
          g.setStroke(new BasicStroke(2.4f));
          g.drawRoundRect(GLOW - i, GLOW - i, width + 2 * i - 1, height + 2 * i - 1, 6 + 2 * i, 6 + 2 * i);
        }
      }
      // From here on, coordinates are relative to the tile body, not to the glow margin.
      g.translate(GLOW, GLOW);
      g.setColor(selected ? new Color(0x32, 0x2C, 0x24) : new Color(0x26, 0x29, 0x32));
      g.fillRect(0, 0, width, height);

      MapEntry entry = findMap(tile.mapName());
      ImageIcon icon = entry != null ? thumbnails.get(entry.archive()) : null;
      BufferedImage standIn = icon == null ? standIn(tile.mapName()) : null;
      g.setColor(new Color(0x0D0F13));
      g.fillRect(0, 0, height, height);
      if (icon != null) {
        g.drawImage(icon.getImage(), 0, 0, height, height, null);
      } else if (standIn != null) {
        g.drawImage(standIn, 0, 0, height, height, null);
      }
      g.setPaint(new java.awt.GradientPaint(0, height - 46, new Color(0, 0, 0, 0), 0, height, new Color(0, 0, 0, 215)));
      g.fillRect(0, height - 46, height, 46);
      g.setColor(java.awt.Color.WHITE);
      g.setFont(getFont().deriveFont(12f));
      // The label keeps 10 pixels of margin on each side of the thumbnail square.
      g.drawString(fit(g, entry != null ? entry.label() : mapLabel(tile.mapName()), height - 20), 10, height - 10);

      // a drawn padlock for passworded battles
      if (tile.locked()) {
        g.setColor(new Color(0, 0, 0, 90));
        g.fillRoundRect(9, 15, 30, 25, 6, 6);
        g.setColor(new Color(0xEBEEF2));
        g.setStroke(new java.awt.BasicStroke(3.5f));
        g.drawArc(14, 4, 18, 24, 0, 180);
        g.fillRoundRect(8, 14, 30, 25, 6, 6);
        g.setColor(new Color(0x3C404A));
        g.fillOval(20, 22, 6, 6);
        g.fillRect(22, 26, 2, 7);
      }

      int x = height + 12;
      int room = width - x - 10;
      g.setColor(TEXT);
      g.setFont(getFont().deriveFont(java.awt.Font.BOLD, 15f));
      g.drawString(fit(g, tile.title(), room), x, 30);
      g.setFont(getFont().deriveFont(13f));
      g.setColor(new Color(0xBEC4D0));
      g.drawString("Beyond All Reason", x, 62);

      // players (or the summary of a recorded game), the host, and the status with its colored dot
      boolean online = tile.record() == null;
      g.setColor(new Color(0xE1E5EC));
      person(g, x - 1, 73);
      person(g, x + 7, 73);
      g.drawString(fit(g, online ? tile.players() + " players" : tile.summary(), room - 28), x + 28, 88);

      person(g, x + 3, 96);
      String hostName = fit(g, tile.host(), room - 46);
      g.drawString(hostName, x + 28, 111);
      Color check = lobby.badgeColour(tile.host());
      if (check != null) {
        g.setColor(check);
        // The check mark sits 6 pixels after the host name, whose width is measured with the
        // current font.
        g.drawString("✔", x + 34 + g.getFontMetrics().stringWidth(hostName), 111);
      }
  
      g.setColor(tile.statusColor());
      g.fillOval(x + 5, 121, 8, 8);
      // Recorded games append their details after the status; online games never do, and blank
      // details add nothing.
      g.drawString(fit(g, tile.status() + (online || tile.details().isBlank() ? "" : "  ·  " + tile.details()),
          room - 28), x + 28, 131);

      // online games glow inside the border too; otherwise a plain border, accented when selected
      if (glows && !selected) {
        Color glow = tile.statusColor();
        for (int i = 0; i < 5; i++) {
          g.setColor(new Color(glow.getRed(), glow.getGreen(), glow.getBlue(), 70 - i * 15));
          g.setStroke(new BasicStroke(1f));
          g.drawRect(i, i, width - 1 - 2 * i, height - 1 - 2 * i);
        }
      } else {
        g.setColor(selected ? ACCENT : new Color(255, 255, 255, 28));
        g.setStroke(new BasicStroke(selected ? 2f : 1));
        // A selected border is 2 pixels wide and inset by one so the stroke stays inside the body.
        g.drawRect(selected ? 1 : 0, selected ? 1 : 0, width - (selected ? 2 : 1), height - (selected ? 2 : 1));
      }
      g.dispose();
    }

    /**
     * Cuts characters until the text plus "..." fits, but always keeps at least one character, so
     * very narrow widths can still overflow.
     */
    private static String fit(Graphics2D g, String text, int width) {
      if (g.getFontMetrics().stringWidth(text) <= width) {
        return text;
      }
      while (text.length() > 1 && g.getFontMetrics().stringWidth(text + "...") > width) {
        text = text.substring(0, text.length() - 1);
      }
      return text + "...";
    }
  }

  /** A row in the list view; without a tile it is the column header. */
  private final class GameRow extends JPanel {

    private final Tile tile;

    GameRow(Tile tile) {
      this.tile = tile;
      setOpaque(false);
      setAlignmentX(Component.LEFT_ALIGNMENT);
      setPreferredSize(new Dimension(600, tile == null ? 38 : 36));
      setMaximumSize(new Dimension(4000, tile == null ? 38 : 36));
      if (tile != null) {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
          @Override
          public void mousePressed(MouseEvent event) {
            selectTile(tile);
            if (event.getClickCount() == 2) {
              tile.open().run();
            }
          }
        });
      }
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics.create();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      int width = getWidth();
      int height = getHeight();
      // the column grid shared by the header and its rows
      int rest = width - 84;
      int[] columns = {84, 84 + rest * 30 / 100, 84 + rest * 42 / 100, 84 + rest * 62 / 100, 84 + rest * 84 / 100,
          width};
      // Centres 13 point text vertically: a 36 high row puts the baseline at 23.
      int baseline = height / 2 + 5;

      if (tile == null) {
        g.setColor(new Color(0x1E2129));
        g.fillRect(0, 0, width, height - 2);
        g.setColor(TEXT);
        g.setFont(getFont().deriveFont(java.awt.Font.BOLD, 12.5f));
        g.drawString("Map", 40, baseline - 1);
        String[] titles = {"Title", "Players", "Host", "Map", "Status"};
        for (int i = 0; i < titles.length; i++) {
          g.drawString(titles[i], columns[i], baseline - 1);
        }
        g.dispose();
        return;
      }

      boolean selected = selectedTile != null && tile.key().equals(selectedTile.key());
      if (selected) {
        g.setColor(new Color(0x5C3E16));
        g.fillRect(0, 0, width, height);
      }
      g.setColor(new Color(255, 255, 255, 14));
      g.fillRect(0, height - 1, width, 1);

      // the padlock for passworded battles
      if (tile.locked()) {
        g.setColor(new Color(0xD7DCE4));
        g.fillRoundRect(12, baseline - 9, 12, 10, 3, 3);
        g.setStroke(new BasicStroke(1.8f));
        g.drawArc(14, baseline - 16, 8, 12, 0, 180);
      }
  
      MapEntry entry = findMap(tile.mapName());
      ImageIcon icon = entry != null ? thumbnails.get(entry.archive()) : null;
      BufferedImage standIn = icon == null ? standIn(tile.mapName()) : null;
      g.setColor(new Color(0x0D0F13));
      g.fillRect(40, 1, height - 2, height - 2);
      if (icon != null) {
        g.drawImage(icon.getImage(), 40, 1, height - 2, height - 2, null);
      } else if (standIn != null) {
        g.drawImage(standIn, 40, 1, height - 2, height - 2, null);
      }

      g.setFont(getFont().deriveFont(13f));
      g.setColor(TEXT);
      String[] cells = {tile.title(), tile.players(), tile.host(),
          entry != null ? entry.label() : mapLabel(tile.mapName()), tile.status()};
      for (int i = 0; i < cells.length; i++) {
        g.setColor(i == 4 ? tile.statusColor() : TEXT);
        // Each cell is clipped to its column less 14 pixels of gap; columns[i + 1] exists because
        // the grid has one more entry than cells.
        g.drawString(GameTile.fit(g, cells[i], columns[i + 1] - columns[i] - 14), columns[i], baseline);
      }

      g.dispose();
    }
  }

  /** A FlowLayout that wraps its children onto as many rows as the width needs. */
  private static final class WrapLayout extends FlowLayout {

    WrapLayout() {
      super(LEFT, 2, 2);
    }

    @Override
    public java.awt.Dimension preferredLayoutSize(Container target) {
      // Measures against the parent's width, normally the viewport, so the children wrap to what
      // is visible rather than to this panel's own width; 800 is used before layout gives a width.
      int width = target.getParent() != null ? target.getParent().getWidth() : target.getWidth();
      if (width <= 0) {
        width = 800;
      }
      Insets insets = target.getInsets();
      int available = width - insets.left - insets.right - getHgap();
      int x = 0;
      int rowHeight = 0;
      int height = insets.top + insets.bottom + getVgap();
      for (Component component : target.getComponents()) {
        java.awt.Dimension size = component.getPreferredSize();
        // A component starts a new row only when the row already holds something, so a child wider
        // than the space still gets a row of its own.
        if (x > 0 && x + size.width > available) {
          height += rowHeight + getVgap();
          x = 0;
          rowHeight = 0;
        }
        x += size.width + getHgap();
        rowHeight = Math.max(rowHeight, size.height);
      }
      // The last row is not closed inside the loop, so its height and the bottom gap are added
      // here.
      return new java.awt.Dimension(width, height + rowHeight + getVgap());
    }

    @Override
    public java.awt.Dimension minimumLayoutSize(Container target) {
      // Making the minimum equal the preferred size keeps the wrapped height from being squeezed
      // away.
      return preferredLayoutSize(target);
    }
  }

  /** The map generator sigils, loaded from the resources on first use. */
  private static final BufferedImage[] SIGILS = new BufferedImage[6];

  static synchronized BufferedImage sigil(String key) {
    // The same map name, ignoring case, always picks the same of the six sigils; floorMod keeps a
    // negative hash in 0 to 5.
    int number = Math.floorMod(key == null ? 0 : key.toLowerCase(Locale.ROOT).hashCode(), SIGILS.length);
    if (SIGILS[number] == null) {
      try (InputStream stream = BarLauncher.class
          .getResourceAsStream("mapgen-sigil-" + (number + 1) + ".jpg")) {
          // A missing resource stores null, so it is looked up again on the next call.
          SIGILS[number] = stream != null ? ImageIO.read(stream) : null;
      } catch (IOException ignored) {
          return null;
      }
    }
    return SIGILS[number];
  }

  private final Map<String, BufferedImage> officialThumbs;
  private final Set<String> officialThumbsLoading;

  /** The stand-in picture for a map without a local archive: a generated map shows a sigil, an official map its
   *  preview, which is fetched once in the background. */
  private BufferedImage standIn(String mapName) {
    if (mapName == null) {
      return null;
    }
    if (isGeneratedName(mapName)) {
      return sigil(mapName);
    }
    String key = mapName.toLowerCase(Locale.ROOT);
    BufferedImage known = officialThumbs.get(key);
    OfficialMap info = officialInfo.get(key);
    // The add on the loading set lets only one loader start per map; a failed fetch removes the
    // key so a later paint can retry.
    if (known == null && info != null && officialThumbsLoading.add(key)) {
      Thread loader = new Thread(() -> {
        BufferedImage picture = officialPreview(info);
        if (picture != null) {
          officialThumbs.put(key, picture);
          // Thumbnails are stored off the event thread, but painting and the preview change happen
          // on it.
          SwingUtilities.invokeLater(() -> {
            tiles.repaint();
            // The preview is replaced only if the same map is still selected and has no local
            // archive, whose own picture would otherwise be overwritten.
            if (selectedTile != null && mapName.equalsIgnoreCase(selectedTile.mapName())
                && findMap(mapName) == null) {
                gamePreview.setMap(picture, List.of());
            }
          });
        } else {
          officialThumbsLoading.remove(key);
        }
      }, "official-thumb");
      loader.setDaemon(true);
      loader.start();
    }
    // Returns the cached picture or null; the first call for an official map always returns null
    // while the fetch runs.
    return known;
  }

  /** A random generator sigil, kept until the create dialog opens again. */
  private BufferedImage generatorSigil() {
    if (shownSigil == null) {
      // Picks sigil 1 to 6 at random; the choice stays until openCreateGame clears shownSigil.
      int number = 1 + (int) (Math.random() * 6);
      try (InputStream stream = BarLauncher.class
          .getResourceAsStream("mapgen-sigil-" + number + ".jpg")) {
          shownSigil = stream != null ? ImageIO.read(stream) : null;
      } catch (IOException ignored) {
          shownSigil = null;
      }
    }
    return shownSigil;
  }

  /** From inside a room: the create dialog in change-map mode. */
  private boolean openChangeMap() {
      createForRoom = true;
      openCreateGame(null);
      return true;
  }

  private void openCreateGame(MapEntry select) {
      shownSigil = null;
      loadMapLists();
      // Reopening a hidden dialog for a chosen map always returns to create mode, whatever mode it
      // last had.
      if (createDialog != null && !createDialog.isVisible() && select != null) {
          createForRoom = false;
      }
      if (createDialog == null) {
          buildCreateDialog();
      }
      // a new battle is named after the user by default
      String user = lobby.client().getUserName();
      // Only the empty or default name is replaced, so a name the user typed is kept.
      if (user != null && !user.isBlank() && (gameName.getText().isBlank() || gameName.getText().equals("My game"))) {
          gameName.setText(user + " game");
      }
      if (select != null) {
          createSearch.setText("");
          createList.setSelectedValue(select, true);
      }
      createStatus.setText(" ");
      createDialog.setTitle(createForRoom ? "Change map" : "Create game");
      gameName.setVisible(!createForRoom);
      createTypeColumn.setVisible(!createForRoom);
      if (createUpdate != null) {
          createUpdate.run();
      }
      createDialog.setLocationRelativeTo(frame);
      // The dialog is modal in use: createForRoom is reset only after it closes, so the room mode
      // holds while it is shown.
      createDialog.setVisible(true);
      createForRoom = false;
  }

  /** Creates an online game in a free room of the server and reports problems into this dialog. */
  private void createOnline(MapEntry entry) {
      LobbyClient client = lobby.client();
      if (!client.isLoggedIn()) {
          createStatus.setText("Sign in to create an online game");
          lobby.showLogin();
          return;
      }
      if (!lobby.requirePrime("create a game")) {
          return;
      }
      // take the first empty, open room whose founder is not in a game
      LobbyClient.Battle room = null;
      // Rooms are taken in server order; the founder must be known and not playing so the room can
      // host at once.
      for (LobbyClient.Battle battle : client.getBattles()) {
          LobbyClient.User founder = client.getUser(battle.founder);
          if (battle.userCount() == 0 && !battle.locked && !battle.passworded && founder != null && !founder.inGame()) {
              room = battle;
              break;
          }
      }
      if (room == null) {
          createStatus.setText("All rooms of the server are in use right now, join one of them or try again later");
          return;
      }
      List<String> lines = mapCommands(entry);
      if (lines == null) {
          return;
      }
      // rename the room after the game name, reduced to safe characters
      String roomTitle = gameName.getText().replaceAll("[^A-Za-z0-9 \\[\\]<>+|:-]", "").replaceAll(" +", " ").trim();
      if (!roomTitle.isEmpty() && !roomTitle.equalsIgnoreCase("My game")) {
          lines.add("$rename " + (roomTitle.length() > 40 ? roomTitle.substring(0, 40) : roomTitle));
      }
      // The map commands come first, then the rename, all said in the joined room.
      lobby.joinAndSay(room, lines);
      createDialog.setVisible(false);
  }

  /** The chat commands that set the chosen map in a room, or null when the settings are invalid. */
  private List<String> mapCommands(MapEntry entry) {
      List<String> lines = new java.util.ArrayList<>();
      // Compared by identity, since the generator entry is a single shared record.
      if (entry == GENERATOR_ENTRY) {
          int perTeam = (Integer) playersPerTeam.getValue();
          boolean freeForAll = teams.getSelectedIndex() == 3;
          // Free for all gives each player a team of one, at least two teams: 4 per team there
          // means 1v1v1v1.
          int teamCount = freeForAll ? Math.max(2, perTeam) : teams.getSelectedIndex() + 2;
          int size = freeForAll ? 1 : perTeam;
          // For example 4 teams of 5 gives 20 and is refused.
          if (size * teamCount > 16) {
              createStatus.setText("Generated maps have up to 16 start positions");
              return null;
          }
          String command = "!genmap " + String.join("v", java.util.Collections.nCopies(teamCount,
              String.valueOf(size)));
          String selectedStyle = String.valueOf(style.getSelectedItem());
          if (selectedStyle.equals("Random land map")) {
              command += " " + LAND_STYLES[(int) (Math.random() * LAND_STYLES.length)];
          } else if (!selectedStyle.startsWith("Random") && !selectedStyle.equals("Custom...")) {
              command += " " + selectedStyle;
          }
          // Index 0 maps to size 0, which leaves the size out.
          if (SIZE_VALUES[this.size.getSelectedIndex()] > 0) {
              command += " size=" + SIZE_VALUES[this.size.getSelectedIndex()];
          }
          double base = ((Number) metalBase.getValue()).doubleValue();
          // The maximum is raised to the base if it is lower, so maxmetal is never below metal.
          double max = Math.max(base, ((Number) metalMax.getValue()).doubleValue());
          // Metal is sent only when either value differs from the spinner defaults 2.0 and 3.5;
          // Locale.ROOT keeps a dot as decimal separator.
          if (base != 2.0 || max != 3.5) {
              command += String.format(java.util.Locale.ROOT, " metal=%.1f maxmetal=%.1f", base, max);
          }
          if (metalUniform.isSelected()) {
              command += " uniform=1";
          }
          if (reclaim.getValue() != 10) {
              // The slider counts tenths: 25 is sent as reclaim=2.5, and the default 10 is left
              // out.
              command += String.format(java.util.Locale.ROOT, " reclaim=%.1f", reclaim.getValue() / 10f);
          }
          // Index 0 of the symmetry list adds nothing to the command.
          if (symmetry.getSelectedIndex() > 0) {
              command += " symmetry=" + symmetry.getSelectedItem();
          }
          lines.add(command);
      } else {
        // generated, official and other maps each have their own command
        lines.add(entry.generated() ? "!genmap map=" + entry.name()
            : isOfficial(entry) ? "!officialmap " + entry.name() : "!map " + entry.name());
      }
      return lines;
  }

  private static JLabel columnTitle(String text) {
      JLabel label = new JLabel(text);
      label.setForeground(TEXT);
      label.setFont(label.getFont().deriveFont(java.awt.Font.PLAIN, 23f));
      label.setBorder(BorderFactory.createEmptyBorder(0, 2, 8, 0));
      return label;
  }

  /**
   * Enables or disables a component and all of its descendants, depth first.
   */
  private static void setTreeEnabled(Component component, boolean enabled) {
      component.setEnabled(enabled);
      if (component instanceof Container container) {
          for (Component child : container.getComponents()) {
              setTreeEnabled(child, enabled);
          }
      }
  }

}
