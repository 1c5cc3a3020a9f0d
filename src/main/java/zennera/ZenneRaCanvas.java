/*
 * Runs one board of a sliding puzzle on a square grid. The player picks an empty start cell; each
 * direction key then slides from the current cell across consecutive empty cells, marking them
 * taken, until something blocks it. init draws the tile images and fills a TiledLayer from the
 * board string. keyPressed changes cells, position and state under state_mutex. A thread started
 * in showNotify repaints roughly every 15 ms and ends the game when the current cell has no empty
 * neighbour. paint draws the layer, grid, cursor, recorded path and end messages, and a won board
 * is reported to the owning ZenneRa.
 */
package zennera;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public class ZenneRaCanvas extends GameCanvas implements Runnable
{
    ZenneRa zennera;
    Display disp;
    Random rand;
    /**
     * Pulse counter for the end-message colour; it steps by 4 through 0..256 in run.
     */
    int color_idx;

    /**
     * Size of the drawing area after init clips it to a square of the smaller screen side.
     */
    int height;
    int width;

    private Thread thread;

    /**
     * Once set by a failed init, paint draws only this text; nothing clears it.
     */
    String error = null;

    TiledLayer tiled_layer;
    LayerManager lm;
    Image tiles_im;

    /**
     * Current cell as column and row, shared by keyPressed, run and paint.
     */
    int x, y; // current position
    int cols, rows;
    int block_width, block_height;
  /**
   * Half of the pixels left over after integer division, used to centre the grid. Example: width
   * 176 with 7 columns gives blocks of 25, 175 pixels used, offset (176 - 175) / 2 = 0.
   */
  int center_ofs_x, center_ofs_y;

  int board_nr;
  String board_data;

  /**
   * Start cell followed by each stop, in play order; paint draws an arrow between each consecutive
   * pair.
   */
  Vector pt_list; // displayable vector list
  Object pt_list_mutex = new Object();

  Object state_mutex = new Object();
  /**
   * One of the four state constants below, read and written only under state_mutex.
   */
  int state;

  private static final int SELECT_START_LOCATION = 1;
  private static final int SELECT_DIRECTION = 2;
  private static final int GAME_OVER_LOST = 3;
  private static final int GAME_OVER_WON = 4;

  /**
   * TiledLayer treats 0 as an empty cell, and tile n is the n-th block-wide slot of tiles_im
   * counted from 1. So values 1 to 3 pick the three shapes drawn in init.
   */
  private static final int TILE_EMPTY = 0;
  private static final int TILE_BLACK_ROCK = 1;
  private static final int TILE_BLUE_ROCK = 2;
  private static final int TILE_EMPTY_TAKEN = 3;

    public ZenneRaCanvas(ZenneRa zennera_main)
    {
        // Passing false keeps key events flowing to keyPressed.
        super(false);
        disp = Display.getDisplay(zennera_main);
        rand = new Random(System.currentTimeMillis());
        zennera = zennera_main;
    }


    /**
     * Parameter board_data_param is like for example: "XX-------X----"
     */
    public boolean init(int board_nr_param, String board_data_param)
    {
    // Resets the state and path before rebuilding the cells, so a restart mid-path starts over
    // completely. Called from the menu and from resetBoard.
    synchronized (state_mutex) {
      state = SELECT_START_LOCATION;
    }
    synchronized (pt_list_mutex) {
      pt_list = new Vector();
    }

    board_nr = board_nr_param;
    board_data = board_data_param;

        width = this.getWidth();
        height = this.getHeight();

    System.out.println("screen width = " + width);
    System.out.println("screen height = " + height);

    // Clips the area to a square using the smaller side.
    if (width != height) {
      if (width > height) {
        width = height;
      } else {
        height = width;
      }
    }
    System.out.println("adjusted width = " + width);
    System.out.println("adjusted height = " + height);

    // The board string length must be a perfect square so every character maps to a cell: 25 gives
    // 5.
    cols = (int) Math.sqrt(board_data.length());
    rows = cols;
    // Example: a 240x320 screen becomes 240x240; 6 columns give blocks of 40 and offsets of 0.
    block_width = width / cols;
    block_height = height / rows;

    center_ofs_x = (width - block_width * cols) / 2;
    center_ofs_y = (height - block_height * rows) / 2;

        // Any exception here, including an unknown board character, shows an error Form and makes
        // init return false.
        try {
            // create an image large enough for a row of 3 different blocks
            tiles_im = Image.createImage(block_width * 10,
                    1 * block_height);
            Graphics graphics = tiles_im.getGraphics();
            // draw the tiles: black rock, blue rock and taken square
      graphics.setColor(5, 5, 5);
      // Slot 1 holds a dark disc covering 75% of the cell, centred in the first block.
      int blackRockHeight = (int)(block_height * 0.75f);
      int blackRockWidth = (int)(block_width * 0.75f);
      graphics.fillArc(
              (block_width - blackRockWidth) / 2,
              (block_height - blackRockHeight) / 2,
              blackRockWidth,
              blackRockHeight, 0, 360);
      // Moves to slot 2, the block starting at x = block_width.
      graphics.setColor(0, 0, 250);
            // draw round blue rock
            graphics.fillArc(block_width * 1 + ((block_width - (int)(block_width * 0.75f)) / 2),
              (block_height - (int)(block_height * 0.75f))/2,
              (int)(block_width * 0.75f),
              (int)(block_height * 0.75f),
                    // start_angle in units of degrees
              0,
                    // arc_angle in units of degrees
              360);
      // Slot 3 is a light square covering 90% of the cell, used for taken cells.
      graphics.setColor(225, 225, 225);
      // draw square white
      graphics.fillRect(block_width * 2 +
              ((block_width - (int)(block_width * 0.9f)) / 2),
              ((block_height - (int)(block_height * 0.9f)) / 2),
              (int)(block_width * 0.9f),
              (int)(block_height * 0.9f));

            // create tiled layer based on the "super image"
            tiled_layer = new TiledLayer(cols,
                    rows, tiles_im, block_width,
                    block_height);
            lm = new LayerManager();
            lm.append(tiled_layer);

      // Character i goes to column i % cols, row i / cols. With cols 5, i = 13 lands in column 3,
      // row 2. '+' marks a cell as already taken.
      for (int i = 0; i < board_data.length(); i++) {
        int t;
        switch (board_data.charAt(i)) {
          case '-':
            t = TILE_EMPTY;
            break;
          case 'X':
            t = TILE_BLACK_ROCK;
            break;
          case '+':
            t = TILE_EMPTY_TAKEN;
            break;
          default:
            throw new Exception("unhandled board char type " + board_data.charAt(i));
        }

        tiled_layer.setCell(i % cols, i / cols, t);
      }

      // The cursor starts top-left even on a rock; FIRE accepts only '-' cells.
      x = 0;
            y = 0;

      return true;
        }
        catch (Exception e) {
            error = "ERROR!! Check for stack trace";
            e.printStackTrace();
             Form f = new Form("Error!");
            f.append(e.toString());
            disp.setCurrent(f);
      return false;
        }
    }

    /**
     * Play never changes board_data, because cell changes live only in tiled_layer. So re-running
     * init fully restores the board.
     */
    public void resetBoard()
    {
    init(board_nr, board_data);
    }

    /**
     * Draws, in order: white background, tiles, grid lines, border, cursor frame, path with
     * arrowheads, then the end message. The state is copied once under the mutex so a single frame
     * uses one state.
     */
    public void paint(Graphics g)
    {
        if (error != null) {
            g.drawString(error, 0, 0,
                    Graphics.TOP|Graphics.LEFT);
            return;
        }

        // Clears screen to white.
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, height);

        lm.setViewWindow(0, 0,
                width, height);
    lm.paint(g, center_ofs_x, center_ofs_y);

    g.setColor(100,100, 100);
    // The loop variables shadow the fields, which is why the cursor code below uses this.x and
    // this.y. Lines are drawn only at column and row starts; the outer edge comes from the
    // drawRect that follows.
    for (int x = 0; x < cols; x++) {
      g.drawLine(center_ofs_x + x * block_width, center_ofs_y + 0, center_ofs_x + x * block_width, center_ofs_y + height);
    }
    for (int y = 0; y < rows; y++) {
      g.drawLine(center_ofs_x + 0, center_ofs_y + y * block_height, center_ofs_x + width, center_ofs_y + y * block_height);
    }
    g.drawRect(0,0,width,height);


    int s;
    synchronized (state_mutex) {
      s = state;
    }


    // Nested rectangles shrink by one pixel per side each pass: a 4-pixel green frame while
    // choosing the start, a 7-pixel red one while choosing a direction.
    if (s == SELECT_START_LOCATION) {
      g.setColor(100, 255, 100);
      for (int i = 0; i < 4; i++) {
        g.drawRect(center_ofs_x + this.x * block_width + i,
                   center_ofs_y + this.y * block_height + i,
                   block_width - 1 - i * 2,
                   block_height - 1 - i * 2);
      }
    }

    else if (s == SELECT_DIRECTION) {
      g.setColor(255, 100, 100);
      for (int i = 0; i < 7; i++) {
        g.drawRect(center_ofs_x + this.x * block_width + i,
                   center_ofs_y + this.y * block_height + i,
                   block_width - 1 - i * 2,
                   block_height - 1 - i * 2);
      }
    }

    synchronized (pt_list_mutex) {
      // Path cells are placed like the tiles and grid, after the centring offset.
      g.translate(center_ofs_x, center_ofs_y);
      // A segment needs two points. Each one is drawn three times, offset by -1, 0 and +1 pixels,
      // to make a thick line, and an arrowhead is added at its end point p.
      if (pt_list.size() > 1) {
          Point prev = (Point)pt_list.elementAt(0);

          Point p = prev;
          g.setColor(0,200,0);
          int size = pt_list.size();
          for (int i = 1;  i < size; i++) {
          prev = p;
            p = (Point)pt_list.elementAt(i);
            g.setColor(100, 255, 100);
            g.drawLine(
                       prev.x * block_width + block_width / 2,
                       prev.y * block_height + block_height / 2,
                       p.x * block_width + block_width / 2,
                       p.y * block_height + block_height / 2
            );
            g.setColor(0,200,0);
            g.drawLine(
                   prev.x * block_width + block_width / 2 - 1,
                       prev.y * block_height + block_height / 2 - 1,
                       p.x * block_width + block_width / 2 - 1,
                       p.y * block_height + block_height / 2 - 1
            );
            g.drawLine(
                   prev.x * block_width + block_width / 2 + 1,
                       prev.y * block_height + block_height / 2 + 1,
                       p.x * block_width + block_width / 2 + 1,
                       p.y * block_height + block_height / 2 + 1
            );

            // draw pointer

            int dx = ( p.x - prev.x );
            int dy = ( p.y - prev.y );
            // For a vertical move, factor is a quarter of a block and is negated when moving down.
            // This places the two strokes and the base behind the centre, so the triangle points
            // the way the path went. With 40-pixel blocks, factor is 10.
            if ( dx == 0 )
            {
                // there's no difference in x! (move down or up)
                int factor = block_width / 4;
                if ( dy > 0 )
                {
                    factor = -factor;
                }
                g.drawLine(
                       p.x * block_width + block_width / 2,
                       p.y * block_height + block_height / 2,
                       p.x * block_width + block_width / 2 + factor,
                       p.y * block_height + block_height / 2 + factor
                );
                g.drawLine(
                       p.x * block_width + block_width / 2,
                       p.y * block_height + block_height / 2,
                       p.x * block_width + block_width / 2 - factor,
                       p.y * block_height + block_height / 2 + factor
                );
                g.drawLine(
                       p.x * block_width + block_width / 2 + factor,
                       p.y * block_height + block_height / 2 + factor,
                       p.x * block_width + block_width / 2 - factor,
                       p.y * block_height + block_height / 2 + factor
                );
            }
            else
            if ( dy == 0 )
            {
                // there's no difference in y! (move left or right)
                int factor = block_width / 4;
                // Same scheme turned sideways: moving right negates factor, so the base sits left
                // of the centre and the tip points right.
                if ( dx > 0 )
                {
                    factor = -factor;
                }
                g.drawLine(
                       p.x * block_width + block_width / 2,
                       p.y * block_height + block_height / 2,
                       p.x * block_width + block_width / 2 + factor,
                       p.y * block_height + block_height / 2 + factor
                );
                g.drawLine(
                       p.x * block_width + block_width / 2,
                       p.y * block_height + block_height / 2,
                       p.x * block_width + block_width / 2 + factor,
                       p.y * block_height + block_height / 2 - factor
                );
                g.drawLine(
                       p.x * block_width + block_width / 2 + factor,
                       p.y * block_height + block_height / 2 - factor,
                       p.x * block_width + block_width / 2 + factor,
                       p.y * block_height + block_height / 2 + factor
                );
            }
          }
      }
      // Undoes the translation so the end messages use screen coordinates.
      g.translate(-center_ofs_x, -center_ofs_y);
    }

        if (s == GAME_OVER_LOST)
        {
      g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

      // Folds the 0..256 counter into a triangle wave peaking at 128; for example, 200 becomes 56.
      // Loss text pulses toward red and win text toward blue.
      int clr = color_idx;
      if (clr > 128)
        clr = 256 - clr;

      g.setColor(255 - clr / 4, clr, clr);
      g.drawString("You screwed up!", (int) (width * 0.5f), (int)(height * 0.3f), Graphics.TOP | Graphics.HCENTER);
      g.drawString("Press fire to try again", (int) (width * 0.5f), (int)(height * 0.5f), Graphics.TOP | Graphics.HCENTER);
    }
    else if (s == GAME_OVER_WON)
    {
      g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

      int clr = color_idx;
      if (clr > 128)
        clr = 256 - clr;

      g.setColor(clr, clr, 255 - clr / 4);
      g.drawString("Congratulations!", (int) (width * 0.5f), (int)(height * 0.3f), Graphics.TOP | Graphics.HCENTER);
      g.drawString("Your job's done here.", (int) (width * 0.5f), (int) (height * 0.4f), Graphics.TOP | Graphics.HCENTER);
      g.drawString("Press fire to continue", (int) (width * 0.5f), (int)(height * 0.5f), Graphics.TOP | Graphics.HCENTER);
    }
    }

    /**
     * Starts a new loop each time the canvas becomes visible; the loop runs only while the thread
     * field still refers to it.
     */
    protected void showNotify()
    {
        thread = new Thread(this);
    thread.start();
    }

    protected void hideNotify()
    {
    // The running loop sees the field change and exits after its current tick.
    thread = null; // tell thread to end
    }

    /**
     * Each tick repaints, sleeps 15 ms, refreshes the backlight if forced, advances the pulse
     * counter and checks for the end of the game.
     */
    public void run()
    {
    Thread currentThread = Thread.currentThread();
    flushGraphics();
    while (currentThread == thread)
    {
      try
      {
        repaint();
        Thread.sleep(15);

        if ( zennera.shouldForceBacklightOn() )
        {
          // Re-requesting a 10-second flash on every tick keeps the light on while the toggle is
          // set.
          disp.flashBacklight(10000);
        }

        // Counter values run 0, 4, ..., 256; the next step reaches 260 and wraps to 0.
        color_idx += 4;
        if (color_idx > 256)
          color_idx = 0;

        // Checked only while sliding. With no empty neighbour the game is won if the board has no
        // empty cell left, and lost otherwise. The blue start cell is never counted as empty.
        synchronized(state_mutex) {
          if (state == SELECT_DIRECTION) {
            if (countSurroundingFreeBlocks(x, y) == 0) {
              if (countFreeBlocks() == 0) {
                System.out.println("W O N!!!!!!!!");
                state = GAME_OVER_WON;
              }
              else {
                System.out.println("LOST!!!!!!!!");
                state = GAME_OVER_LOST;
              }
            }
          }
        }
      }
      catch (InterruptedException ie)
      {
      }
    }
    }

  /**
   * Counts only TILE_EMPTY cells; rocks, the start cell and taken cells are excluded.
   */
  private int countFreeBlocks() {
    int cnt = 0;
    for (int _y = 0; _y < rows; _y++)
    {
      for (int _x = 0; _x < cols; _x++)
      {
        if (tiled_layer.getCell(_x, _y) == TILE_EMPTY)
          cnt++;
      }
    }
    return cnt;
  }

  /**
   * Counts the empty cells among the four orthogonal neighbours, skipping any off the board
   * without wrapping; the result is 0 to 4.
   */
  private int countSurroundingFreeBlocks(int x, int y) {
    int cnt = 0;
    // E
    int _x = x + 1;
    int _y = y;
    if (_x <= cols - 1) {
      if (tiled_layer.getCell(_x, _y) == TILE_EMPTY) {
        cnt++;
      }
    }
    // W
    _x = x - 1;
    _y = y;
    if (_x >= 0) {
      if (tiled_layer.getCell(_x, _y) == TILE_EMPTY) {
        cnt++;
      }
    }
    // S
    _x = x;
    _y = y + 1;
    if (_y <= rows - 1) {
      if (tiled_layer.getCell(_x, _y) == TILE_EMPTY) {
        cnt++;
      }
    }
    // N
    _x = x;
    _y = y - 1;
    if (_y >= 0) {
      if (tiled_layer.getCell(_x, _y) == TILE_EMPTY) {
        cnt++;
      }
    }
    return cnt;
  }

    /**
     * Ends the run loop after its current tick.
     */
    public void destroy()
    {
    thread = null;
    }

  /**
   * Cell coordinates (column, row) for one path point.
   */
  private class Point {

    public Point(int x, int y) {
      this.x = x;
      this.y = y;
    }

    public int x;
    public int y;
  }

  /**
   * Appends under pt_list_mutex, the same lock paint holds while it walks the Vector.
   */
  private void storeWayPt(int x, int y) {
    synchronized (pt_list_mutex) {
      pt_list.addElement(new Point(x, y));
    }
  }

  /**
   * Handles each key entirely under state_mutex, so run's end-of-game check never sees a
   * half-finished move.
   */
  protected void keyPressed(int keyCode)
  {
    int pressed_key = getGameAction(keyCode);

    synchronized (state_mutex) {
      if (state == SELECT_START_LOCATION) {
        switch (pressed_key) {
        // While choosing the start, the cursor wraps around: UP from row 0 goes to rows - 1, and
        // likewise for the other keys.
        case UP:
          y -= 1;
          if (y < 0) {
            y = rows - 1;
          }
          break;
        case DOWN:
          y += 1;
          if (y >= rows) {
            y = 0;
          }
          break;
        case LEFT:
          x -= 1;
          if (x < 0) {
            x = cols - 1;
          }
          break;
        case RIGHT:
          x += 1;
          if (x >= cols) {
            x = 0;
          }
          break;

        case FIRE:
          // Accepts only cells that are '-' in the board string, at index y * cols + x; x = 2, y =
          // 1 with 5 columns gives 7. Turning the cell blue keeps slides from entering it and
          // keeps it out of the empty count.
          if (board_data.charAt( (y * cols + x)) == '-') {
            state = SELECT_DIRECTION;
            // indicate we've already fired on this one
            tiled_layer.setCell(x, y, TILE_BLUE_ROCK);
            // and store it as our starting position
            storeWayPt(x, y);
          }
          break;
        }
      }
      else if (state == SELECT_DIRECTION) {
        // Steps while the next cell is empty, marking each one taken. The position and a waypoint
        // change only if at least one step was made, so a blocked key records nothing. Example:
        // from (2,3), UP with (2,2) and (2,1) empty and (2,0) a rock stops at row 1.
        switch (pressed_key) {
        case UP:
          int _y = y;
          while (_y - 1 >= 0) {
            if (tiled_layer.getCell(x, _y - 1) == TILE_EMPTY) {
              _y -= 1;
              tiled_layer.setCell(x, _y, TILE_EMPTY_TAKEN);
            }
            else {
              break;
            }
          }

          if (_y != y) {
            y = _y;
            storeWayPt(x, y);
          }
          break;

        case DOWN:
          _y = y;
          while (_y + 1 <= rows - 1)
          {
            if (tiled_layer.getCell(x, _y + 1) == TILE_EMPTY)
            {
              _y += 1;
              tiled_layer.setCell(x, _y, TILE_EMPTY_TAKEN);
            }
            else {
              break;
            }
          }

          if (_y != y)
          {
            y = _y;
            storeWayPt(x, y);
          }
          break;

        case LEFT:
          int _x = x;
          while (_x - 1 >= 0)
          {
            if (tiled_layer.getCell(_x - 1, y) == TILE_EMPTY)
            {
              _x -= 1;
              tiled_layer.setCell(_x, y, TILE_EMPTY_TAKEN);
            }
            else
            {
              break;
            }
          }

          if (_x != x)
          {
            x = _x;
            storeWayPt(x, y);
          }
          break;

        case RIGHT:
          _x = x;
          while (_x + 1 <= cols - 1)
          {
            if (tiled_layer.getCell(_x + 1, y) == TILE_EMPTY)
            {
              _x += 1;
              tiled_layer.setCell(_x, y, TILE_EMPTY_TAKEN);
            }
            else
            {
              break;
            }
          }

          if (_x != x)
          {
            x = _x;
            storeWayPt(x, y);
          }
          break;

        case FIRE:
          // FIRE in mid-path restarts the board.
          resetBoard();
          break;
        }
      }
      else if (state == GAME_OVER_LOST)
      {
        switch (pressed_key) {
        case FIRE:
          // FIRE after a loss restarts the same board.
          resetBoard();
          break;
        }
      }
      else if (state == GAME_OVER_WON)
      {
        switch (pressed_key) {
        case FIRE:
          // Flags the board before switching, so the menu's relabelling already shows it as
          // [DONE]. The state stays won until the menu re-initialises the canvas.
          zennera.signalSuccessfulCompleteOfBoard(board_nr);
          zennera.changeToListScreen();
          break;
        }
      }
    }

  }
}
