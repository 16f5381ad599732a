/*
 * Shows a full-screen canvas and, on first start, starts Game and a canvas thread; later starts
 * only show the canvas again. The thread loops while Game.running: it ticks under the Game class
 * lock, repaints and waits for the paint, then sleeps out the rest of Game.tickMillis. Paint takes
 * the same lock, so rendering never overlaps a tick.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: a full-screen canvas whose thread runs Game's tick every Game.tickMillis. */
public final class GameMIDlet extends MIDlet {

    private Screen screen;

    protected void startApp() {
        if (this.screen == null) {
            this.screen = new Screen();
            Display.getDisplay(this).setCurrent(this.screen);
            // Game.start runs before the thread starts, so the first tick follows it.
            Game.start(this);
            new Thread(this.screen).start();
        } else {
            Display.getDisplay(this).setCurrent(this.screen);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The thread's loop sees this at its next check and ends.
        Game.running = false;
    }

    static final class Screen extends Canvas implements Runnable {

        Screen() {
            setFullScreenMode(true);
        }

        public void run() {
            while (Game.running) {
                long start = System.currentTimeMillis();
                try {
                    synchronized (Game.class) {
                        Game.tick();
                    }
                } catch (RuntimeException e) {
                    // A failing tick is printed and skipped, so the loop keeps running.
                    e.printStackTrace();
                }
                repaint();
                serviceRepaints();
                // With tickMillis 50 and 35 ms spent, it sleeps 15; past the budget it still
                // sleeps 1 ms.
                long rest = Game.tickMillis - (System.currentTimeMillis() - start);
                try {
                    Thread.sleep(rest > 1 ? rest : 1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        protected void paint(Graphics g) {
            synchronized (Game.class) {
                Game.render(g);
            }
        }

        protected void keyPressed(int keyCode) {
            InputManager.keyDown(InputManager.maskOf(this, keyCode));
        }

        protected void keyReleased(int keyCode) {
            InputManager.keyUp(InputManager.maskOf(this, keyCode));
        }

        protected void hideNotify() {
            if (Game.musicPlayer != null) {
                MusicPlayer.stopAll();
            }
        }

        protected void showNotify() {
            if (Game.musicPlayer != null) {
                Game.musicPlayer.replay();
            }
        }
    }
}
