/*
 * Starts the game: the first startApp creates the canvas once, gives GameCanvas this MIDlet, then
 * runs init and logo loading in that order. Every startApp then starts a new thread running the
 * canvas and puts it on screen.
 */
package MIDLET;

import game2.ErrorLog;
import game2.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
  private static Midlet midlet = null;
  private static GameCanvas gameCanvas = null;
  public Midlet()
  {
    midlet = this;
  }

  public void startApp()
  {
    ErrorLog.log("startApp");
    // gameCanvas is static and pauseApp leaves it alone, so setup runs only on the first start,
    // but a new thread is still started on every call.
    if (gameCanvas == null)
    {
      ErrorLog.log("creating game.");
      gameCanvas = new GameCanvas();
      ErrorLog.log("init game.");
      GameCanvas.midlet = this;
      GameCanvas.init();
      GameCanvas.loadLogo();
      ErrorLog.log("game inited.");

    }
    Thread t = new Thread(gameCanvas);
    t.start();
    Display.getDisplay(midlet).setCurrent(gameCanvas);
  }

  public void pauseApp()
  {

  }

  public void destroyApp(boolean unconditional)
  {
    if (gameCanvas != null)
    {
      gameCanvas = null;
    }
    notifyDestroyed();
  }
}
