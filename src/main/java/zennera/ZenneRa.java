/*
 * Shows a menu of nine puzzle boards, hands the chosen board's cell string to ZenneRaCanvas for
 * play, and keeps one completion flag per board in a record store. The constructor loads the flags
 * first. It then sets up the canvas once, so a setup failure is known before any menu appears, and
 * builds the list. The canvas reports a win through signalSuccessfulCompleteOfBoard and returns
 * through changeToListScreen, which relabels the entries. The canvas reads the list's backlight
 * toggle through shouldForceBacklightOn, and the flags are written back in destroyApp.
 */
package zennera;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class ZenneRa extends MIDlet implements CommandListener
{

    private Display display;

    private ZenneRaCanvas canvas;
    private List list_screen;

    /**
     * Set only when canvas.init succeeds. On failure init has already put an error Form on the
     * display, so startApp leaves the menu hidden.
     */
    private boolean initialized = false;

    private boolean backlight_force_on = false;
    /**
     * Position of the backlight entry in list_screen. buildBoardList appends that entry right
     * after the boards, so the value is boards.length (9). The -1 start value is checked by
     * rebuildBoardList.
     */
    private int backlight_list_idx = -1;

    private Command select_cmd;
    private Command play_cmd;

    /**
     * commandAction identifies commands by these label strings.
     */
    private static String RESTART_COMMAND = "Restart";
    private static String BACK_COMMAND = "Back to menu";
    private static String PLAY_COMMAND = "Play";

  /**
   * Each character is one cell, row by row: 'X' is a black rock and '-' is empty. The length must
   * be a perfect square because the canvas takes the integer square root as the side: 25 gives
   * 5x5, 36 gives 6x6 and 49 gives 7x7.
   */
  String board1 = "XX------------X--X-------";
  String board2 = "X------X------X--------X-";
  String board3 = "X----X----X--------X----X";
  String board4 = "X-------X------------X--------X-----";
  String board5 = "X------------X---X----------X-X-----";
  String board6 = "-------XX-------X-----X---------X--X";
  String board7 = "------------X---XX------------X--------X---------";
  String board8 = "X------X--------------X-X------------X-----------";
  String board9 = "----------X---------------------XX-----X--------X";

    /**
     * List position i is board i: it indexes completed and selects the matching case in
     * commandAction.
     */
    private static String boards[] = { "Board 1: 5x5", "Board 2: 5x5",
        "Board 3: 5x5", "Board 4: 6x6", "Board 5: 6x6", "Board 6: 6x6",
        "Board 7: 7x7", "Board 8: 7x7", "Board 9: 7x7" };

    /**
     * One flag per board, indexed by the board number that the canvas passes back on a win.
     */
    private static boolean completed[] = new boolean[boards.length];

    public ZenneRa()
    {
    // Runs before the list is built so the [DONE] markers reflect stored progress.
    loadSettings();

        display = Display.getDisplay(this);
  canvas = new ZenneRaCanvas(this);
        canvas.setFullScreenMode(true);
        // Prepares the canvas with index 8 only to check that setup works; Play re-initialises it
        // with the selected board.
        if (canvas.init(9,board9))
        {
            initialized = true;
            canvas.setCommandListener(this);
        }

        select_cmd = new Command("SELECT", Command.SCREEN, 1);
        list_screen = new List("Choose board", List.IMPLICIT);

        buildBoardList();

        play_cmd = new Command(PLAY_COMMAND, Command.ITEM, 1);
        list_screen.addCommand(play_cmd);
        list_screen.setCommandListener(this);

        // In an IMPLICIT list, pressing select on an item fires this command; its "SELECT" label
        // is handled like Play.
        list_screen.setSelectCommand(select_cmd);

        Command back_cmd = new Command(BACK_COMMAND, Command.ITEM, 1);
        canvas.addCommand(back_cmd);

        Command restart_cmd = new Command(RESTART_COMMAND,
                Command.ITEM, 1);
        canvas.addCommand(restart_cmd);

    }

  /**
   * Clears the list, then appends in a fixed order: the boards, the backlight toggle, then Exit,
   * so Exit ends up at boards.length + 1.
   */
  private void buildBoardList() {
    list_screen.deleteAll();
    Font item_font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL + Font.SIZE_MEDIUM);
    for (int i = 0; i < boards.length; i++) {
      if (completed[i])
          list_screen.append(boards[i] + " [DONE]", null);
      else
          list_screen.append(boards[i], null);
    }

    backlight_list_idx = list_screen.size();

    if (backlight_force_on)
        list_screen.append("Backlight ON", null);
    else
        list_screen.append("Backlight NORMAL", null);

    list_screen.append("Exit", null);

    // Fonts are set per index, so this must run after every entry has been appended.
    for(int i = 0; i < list_screen.size(); i++) {
        list_screen.setFont(i, item_font);
    }
  }

  /**
   * Relabels the existing entries with set instead of rebuilding them, so the list keeps its
   * length and the backlight and Exit positions. It requires buildBoardList to have run first.
   */
  private void rebuildBoardList() {
    for (int i = 0; i < boards.length; i++) {
      if (completed[i])
          list_screen.set(i, boards[i] + " [DONE]", null);
      else
      list_screen.set(i, boards[i], null);
    }

    if ( backlight_list_idx != -1)
    {
    if (backlight_force_on)
        list_screen.set(backlight_list_idx, "Backlite FORCED ON", null);
    else
        list_screen.set(backlight_list_idx, "Backlite NORMAL", null);
    }
    System.out.println("exit rebuildBoardList");
   }

  /**
   * Each call, including a resume after pause, switches to the menu.
   */
  public void startApp()
    {
        // only show the menu if the canvas could be set up
        if (initialized)
          changeToListScreen();
    }

    public void pauseApp()
    {
    }

    /**
     * Saves the flags first, then clears the display and ends the canvas thread.
     */
    public void destroyApp(boolean unconditional)
    {
    saveSettings();
  display.setCurrent(null);
    if ( canvas != null)
        canvas.destroy();
    }

    public void changeToListScreen()
    {
    rebuildBoardList();
    display.setCurrent(list_screen);
    }

    /**
     * boardNr is the index given to canvas.init (0..8). The flag changes only in memory and is
     * persisted in destroyApp.
     */
    public void signalSuccessfulCompleteOfBoard(int boardNr)
    {
    completed[boardNr] = true;
    }

    public boolean shouldForceBacklightOn()
    {
    return backlight_force_on;
    }

    /**
     * Dispatches first on which screen sent the command, then on its label.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        String label;
        if (displayable == canvas)
        {
      label = command.getLabel();
            if ((BACK_COMMAND).equals(label))
            {
            changeToListScreen();
            }
            else if ((RESTART_COMMAND).equals(label))
            {
                canvas.resetBoard();
            }
        }
        else if (displayable == list_screen)
        {
      label = command.getLabel();
            if ((PLAY_COMMAND == label) || "SELECT" == label)
            {
        // Every index from 0 to 8 has a case below, so this default is replaced for each board
        // entry.
        String board = board1;
        int selIdx = list_screen.getSelectedIndex();
        // Indices below boards.length are boards. Above them come the backlight entry and then
        // Exit.
        if (selIdx < boards.length)
        {
          switch (selIdx)
          {
            case 0:
              board = board1;
              break;
            case 1:
              board = board2;
              break;
            case 2:
              board = board3;
              break;
            case 3:
              board = board4;
              break;
            case 4:
              board = board5;
              break;
            case 5:
              board = board6;
              break;
            case 6:
              board = board7;
              break;
            case 7:
              board = board8;
              break;
            case 8:
              board = board9;
              break;
          }
          // init resets the state, the path and every cell for the chosen board; its result is not
          // checked here.
          canvas.init(selIdx, board);
          display.setCurrent(canvas);
        }
        else if (selIdx == backlight_list_idx)
        {
            // Only flips the flag and relabels the entry; the canvas run loop polls the flag on
            // each tick.
            backlight_force_on = !backlight_force_on;
            rebuildBoardList();
            System.out.println("backlight_force_on becomes " + backlight_force_on);
        }
        else
        {
            // notifyDestroyed does not make the platform call destroyApp, so it is called here to
            // save the flags before exit.
            destroyApp(false);
            notifyDestroyed();
            return;
        }
        return;
            }
        }
    }

    /**
     * Writes one byte per board with DataOutputStream.writeBoolean, so nine boards give a 9-byte
     * record 1 in the store "boards_completed", which is created if missing.
     */
    private void saveSettings() {
    RecordStore store = null;
    try {
      String name = "boards_completed";
      // Record store names are limited to 32 characters; this name is shorter and passes
      // unchanged.
      if (name.length() > 32) {
        name = name.substring(0, 32);
      }
      store = RecordStore.openRecordStore(name, true);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      for (int i = 0; i < completed.length; i++)
      {
        dos.writeBoolean(completed[i]);
      }

      final byte[] prefs = baos.toByteArray();
      try
      {
        // Probes whether record 1 exists. If it does not, the exception branch adds the record,
        // which in a new store gets id 1.
        store.getRecord(1);
        store.setRecord(1, prefs, 0,
           prefs.length);
      }
      catch (InvalidRecordIDException e)
      {
        store.addRecord(prefs, 0, prefs.length);
      }
    } catch (Exception e) {
      // Any other failure is printed, and the flags stay unsaved.
      e.printStackTrace();
    } finally {
      if (store != null) {
        try {
          // Closing happens on every path, and close errors are ignored.
          store.closeRecordStore();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Clears every flag first, so a missing record leaves all boards not done. On first run
   * getRecord(1) throws and the exception is printed. A record shorter than completed.length keeps
   * the flags read before readBoolean throws.
   */
  private void loadSettings() {
    for (int i = 0; i < completed.length; i++)
    {
      completed[i] = false;
    }

    RecordStore store = null;
    try {
      String name = "boards_completed";
      if (name.length() > 32) {
        name = name.substring(0, 32);
      }
      store = RecordStore.openRecordStore(name, true);

      byte[] prefs = store.getRecord(1); // get record id 1
      DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(prefs));

      for (int i = 0; i < completed.length; i++)
      {
        completed[i] = inputStream.readBoolean();
      }

    } catch(Exception e) {
      e.printStackTrace();
    } finally {
      if (store != null) {
        try
        {
          store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
      }
    }
  }

}
