/*
 * Drives the ZenneRa MIDlet through MicroEmulator's headless phone. Each test waits for the board
 * menu, then chooses entries by index and gives soft-key commands or canvas keys. It then checks
 * the menu labels, the canvas's cells, path list and state, or the stored completion flags. Keys
 * and commands run on the phone's event thread, while the test thread polls with await until the
 * screen or canvas state changes. The menu holds nine boards, then the backlight entry at index 9
 * and Exit at index 10.
 */
package zennera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;

/**
 * Each test starts the MIDlet in MicroEmulator's headless phone, with a new memory record store,
 * and ends it afterwards, so no test sees another's flags.
 */
public class ZenneRaTest
{
    /**
     * Canvas game actions; keys() turns each into the canvas's own key code before pressing it.
     */
    private static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT,
        RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;

    // ZenneRaCanvas's states and tiles
    private static final int SELECT_START_LOCATION = 1, GAME_OVER_LOST = 3, GAME_OVER_WON = 4;
    /**
     * Cell values read from the canvas's tiled layer: 'X' in a board string is a black rock, the
     * chosen start cell turns blue, and cells a slide crosses turn taken.
     */
    private static final int TILE_EMPTY = 0, TILE_BLACK_ROCK = 1, TILE_BLUE_ROCK = 2,
        TILE_EMPTY_TAKEN = 3;

    /**
     * Set again by started() after every launch, since a restart puts a new MIDlet instance in
     * place.
     */
    private ZenneRa midlet;

    @Before
    public void start_phone()
    {
        // The memory record store keeps stored flags out of other tests, and the system class
        // loader makes the cast in started() to this test's ZenneRa class succeed.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "zennera.ZenneRa"});
        started();
    }

    @After
    public void end_midlet()
    {
        // Ends whichever MIDlet is current, which after restart() is the newer instance.
        MIDletBridge.getCurrentMIDlet().notifyDestroyed();
    }

    /** Starts the MIDlet again in the same phone, as the launcher's Start does. */
    private void restart()
    {
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        started();
    }

    private void started()
    {
        midlet = (ZenneRa) MIDletBridge.getCurrentMIDlet();
        // The board menu List becoming current marks the end of startup, so later menu() casts
        // hold.
        await(() -> current() instanceof List);
    }

    private static void await(BooleanSupplier condition)
    {
        // Up to 500 polls 10 ms apart, about 5 seconds, before failing the test.
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        fail("condition not met in 5 seconds");
    }

    /**
     * Runs action on the phone's event thread, where the phone delivers keys and commands, and
     * waits for it. A repaint asked from another thread can race that thread's painting and throw.
     */
    private void on_event_thread(Runnable action)
    {
        AtomicBoolean done = new AtomicBoolean();
        // callSerially queues the action behind pending events; done is set in finally so the wait
        // ends even if the action throws.
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                action.run();
            } finally {
                done.set(true);
            }
        });
        await(done::get);
    }

    private void select(int index)
    {
        // Moves the selection so a following Play command or FIRE acts on this entry.
        on_event_thread(() -> menu().setSelectedIndex(index, true));
    }

    private Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    private List menu()
    {
        return (List) current();
    }

    /** Gives a command of the current screen, as its soft key does. */
    private void command(String label)
    {
        // Commands come from the emulator's UI for the current screen, because a MIDP Displayable
        // offers no getter for its commands.
        Vector commands = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrentUI()
            .getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                // Taken on the test thread so commandAction gets the screen the command was found
                // on.
                Displayable displayable = current();
                on_event_thread(() -> midlet.commandAction(command, displayable));
                return;
            }
        }
        fail("no command " + label);
    }

    private ZenneRaCanvas play(int index)
    {
        select(index);
        command("Play");
        // Play switches screens asynchronously, so the canvas is awaited before the cast.
        await(() -> current() instanceof ZenneRaCanvas);
        return (ZenneRaCanvas) current();
    }

    private void keys(ZenneRaCanvas canvas, int... actions)
    {
        on_event_thread(() -> {
            // All keys go in one event-thread call, in the given order, straight to keyPressed.
            for (int i = 0; i < actions.length; i++)
                canvas.keyPressed(canvas.getKeyCode(actions[i]));
        });
    }

    /** Rocks where the board string has 'X', every other cell empty, and no path. */
    private static void assertBoard(String board, ZenneRaCanvas canvas)
    {
        // One character per cell, row by row; with 5 columns, character 7 is column 2, row 1.
        assertEquals(board.length(), canvas.cols * canvas.rows);
        for (int i = 0; i < board.length(); i++)
            assertEquals("cell " + i, board.charAt(i) == 'X' ? TILE_BLACK_ROCK : TILE_EMPTY,
                canvas.tiled_layer.getCell(i % canvas.cols, i / canvas.cols));
        assertEquals(0, canvas.pt_list.size());
        assertEquals(SELECT_START_LOCATION, canvas.state);
    }

    @Test
    public void start_shows_boards_backlight_exit_and_stored_flags() throws Exception
    {
        // notifyDestroyed ends the MIDlet without its destroyApp, so nothing overwrites the record.
        midlet.notifyDestroyed();
        RecordStore store = RecordStore.openRecordStore("boards_completed", false);
        // One byte per board; the nonzero second and ninth bytes match the two [DONE] labels
        // expected below.
        store.addRecord(new byte[] {0, 1, 0, 0, 0, 0, 0, 0, 1}, 0, 9);
        store.closeRecordStore();
        restart();

        List list = menu();
        assertEquals("Choose board", list.getTitle());
        String[] expected = { "Board 1: 5x5", "Board 2: 5x5 [DONE]", "Board 3: 5x5",
            "Board 4: 6x6", "Board 5: 6x6", "Board 6: 6x6", "Board 7: 7x7", "Board 8: 7x7",
            "Board 9: 7x7 [DONE]", "Backlite NORMAL", "Exit" };
        assertEquals(expected.length, list.size());
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], list.getString(i));
    }

    @Test
    public void play_command_and_list_select_open_the_chosen_board()
    {
        assertBoard(midlet.board1, play(0));

        command("Back to menu");
        await(() -> current() instanceof List);
        select(6);
        // FIRE through the device's key code selects the list entry, opening board 7 without the
        // Play command.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(
            DeviceFactory.getDevice().getInputMethod().getKeyCode(FIRE));
        await(() -> current() instanceof ZenneRaCanvas);
        assertBoard(midlet.board7, (ZenneRaCanvas) current());
    }

    @Test
    public void start_cell_cursor_wraps_and_fire_takes_only_an_empty_cell()
    {
        ZenneRaCanvas canvas = play(0);
        // From column 0, LEFT wraps to column 4 on this 5x5 board; RIGHT then wraps back to 0.
        keys(canvas, LEFT);
        assertEquals(4, canvas.x);
        keys(canvas, RIGHT, UP);
        assertEquals(0, canvas.x);
        assertEquals(4, canvas.y);
        keys(canvas, DOWN);
        assertEquals(0, canvas.y);

        // The corner cell is not taken, so the board stays unchanged and start selection
        // continues.
        keys(canvas, FIRE);
        assertBoard(midlet.board1, canvas);

        keys(canvas, RIGHT, RIGHT, FIRE);
        assertEquals(TILE_BLUE_ROCK, canvas.tiled_layer.getCell(2, 0));
        assertEquals(1, canvas.pt_list.size());
        assertFalse(canvas.state == SELECT_START_LOCATION);
    }

    @Test
    public void slide_stops_at_edge_rock_and_taken_cell()
    {
        ZenneRaCanvas canvas = play(0);
        // The start at column 2 counts as one path entry; the RIGHT slide crosses columns 3 and 4
        // and adds one more, so entries count moves, not cells.
        keys(canvas, RIGHT, RIGHT, FIRE, RIGHT);
        assertEquals(4, canvas.x);
        assertEquals(TILE_EMPTY_TAKEN, canvas.tiled_layer.getCell(3, 0));
        assertEquals(TILE_EMPTY_TAKEN, canvas.tiled_layer.getCell(4, 0));
        assertEquals(2, canvas.pt_list.size());

        // RIGHT at the edge and LEFT into taken column 3 move nothing and add no entry.
        keys(canvas, RIGHT, LEFT);
        assertEquals(4, canvas.x);
        assertEquals(2, canvas.pt_list.size());

        // The slide stops after one cell, so the cell below row 1 blocks it.
        keys(canvas, DOWN);
        assertEquals(1, canvas.y);
        assertEquals(TILE_EMPTY_TAKEN, canvas.tiled_layer.getCell(4, 1));
        assertEquals(3, canvas.pt_list.size());

        // Taken cell (4,0) blocks the slide upward.
        keys(canvas, UP);
        assertEquals(1, canvas.y);
        assertEquals(3, canvas.pt_list.size());
    }

    @Test
    public void covering_every_cell_wins_and_marks_the_board_done()
    {
        ZenneRaCanvas canvas = play(2);
        // Start at (2,3); the eleven moves that follow cover every empty cell.
        keys(canvas, RIGHT, RIGHT, DOWN, DOWN, DOWN, FIRE);
        keys(canvas, RIGHT, DOWN, LEFT, UP, RIGHT, UP, RIGHT, DOWN, LEFT, UP, RIGHT);
        await(() -> canvas.state == GAME_OVER_WON);

        keys(canvas, FIRE);
        await(() -> current() instanceof List);
        // Only board 3 gains the mark; board 1 keeps its plain label.
        assertEquals("Board 3: 5x5 [DONE]", menu().getString(2));
        assertEquals("Board 1: 5x5", menu().getString(0));
    }

    @Test
    public void dead_end_with_empty_cells_loses_and_fire_restarts()
    {
        ZenneRaCanvas canvas = play(0);
        // UP from row 0 wraps to row 4, so the start cell is (2,4).
        keys(canvas, RIGHT, RIGHT, UP, FIRE);
        keys(canvas, RIGHT, UP, LEFT, UP, RIGHT, DOWN);
        await(() -> canvas.state == GAME_OVER_LOST);

        // FIRE on the lost screen resets the board to start selection.
        keys(canvas, FIRE);
        assertBoard(midlet.board1, canvas);
    }

    @Test
    public void restart_command_and_fire_restore_the_board_and_back_shows_menu()
    {
        ZenneRaCanvas canvas = play(0);
        keys(canvas, RIGHT, RIGHT, FIRE, RIGHT, DOWN);
        // Restart mid-game clears the path and taken cells.
        command("Restart");
        assertBoard(midlet.board1, canvas);

        // The second FIRE comes after a move in play and restores the board as Restart does.
        keys(canvas, DOWN, FIRE, RIGHT, FIRE);
        assertBoard(midlet.board1, canvas);

        command("Back to menu");
        await(() -> current() instanceof List);
    }

    @Test
    public void backlight_entry_toggles_label_and_forcing()
    {
        select(9);
        // Play on the backlight entry toggles forcing and stays on the menu with a new label.
        command("Play");
        assertTrue(midlet.shouldForceBacklightOn());
        assertEquals("Backlite FORCED ON", menu().getString(9));

        command("Play");
        assertFalse(midlet.shouldForceBacklightOn());
        assertEquals("Backlite NORMAL", menu().getString(9));
    }

    @Test
    public void exit_saves_flags_and_ends_the_midlet()
    {
        // Marks index 4, shown as Board 5, done in memory; Exit is expected to store it.
        midlet.signalSuccessfulCompleteOfBoard(4);
        select(10);
        command("Play");
        // Exit leaves the emulator running some other MIDlet than this one.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

        restart();
        // The flag survived exit and relaunch through the memory record store.
        assertEquals("Board 5: 6x6 [DONE]", menu().getString(4));
        assertEquals("Board 4: 6x6", menu().getString(3));
    }

    @Test
    public void unknown_board_character_fails_init_and_shows_error_form()
    {
        ZenneRaCanvas canvas = play(0);
        // init rejects the board string because of its unknown character, returns false and shows
        // a form titled Error!.
        assertFalse(canvas.init(0, "X-?-"));
        await(() -> current() instanceof Form);
        assertEquals("Error!", current().getTitle());
    }
}
