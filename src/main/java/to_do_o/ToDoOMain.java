/*
 * Starts the SWT app with one Display and the main shell. Except on ARM Linux (Hildon), it also
 * opens a desktop widget over the shell's to-do tree and a tray icon. It then runs the event loop
 * until the windows that count are gone, and frees cached images and the display last.
 */
package to_do_o;

import org.eclipse.swt.widgets.Display;

import to_do_o.core.config.SWTConstants;
import to_do_o.core.settings.SettingsStore;
import to_do_o.core.settings.SettingsStoreSingleton;
import to_do_o.gui.IconProvider;
import to_do_o.gui.ToDoOTray;
import to_do_o.gui.shell.DesktopWidget;
import to_do_o.gui.shell.MainShell;
import to_do_o.gui.shell.SWTMainShell;

public class ToDoOMain {
    
    public static void main(String[] args) {
        Display display = new Display();
        MainShell shell = new SWTMainShell(display);
        
        if (!SWTConstants.IS_HILDON) {
            DesktopWidget dtw = new DesktopWidget(display,shell.getToDoTree());
            ToDoOTray traySupport = new ToDoOTray(display, shell, dtw);
            
            SettingsStore store = SettingsStoreSingleton.getInstance();
            if (store.getBoolean("HideMainShellOnStart") && store.getBoolean("ShowDesktopWidgetOnStart")) {
                shell.closeShell();
            }
                
            // The loop runs while the shell or the widget is open; a live tray keeps it going only
            // if QuitToTray is true, so with both windows closed and QuitToTray false the program
            // exits.
            while (!shell.isDisposed() || !dtw.isDisposed() || (!traySupport.isDisposed() && SettingsStoreSingleton.getInstance().getBoolean("QuitToTray"))) {
                if (!display.readAndDispatch())
                    display.sleep();
            }
        } else {
            // On Hildon only the main shell decides when the loop ends.
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch())
                    display.sleep();
            }
        }

        IconProvider.disposeImages();
        display.dispose();
    }  
}
