/*
 * A form titled "High scores" whose only added command is Back. Every command sends the user on
 * through midlet.startGame().
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import stone.RollerMIDlet;

public class HighScoreForm extends Form implements CommandListener {

    private final RollerMIDlet midlet;
    private final GameCanvas game;
    private final Command backCommand = new Command("Back", Command.BACK, 1);

    public HighScoreForm(RollerMIDlet midlet, GameCanvas game) {
        super("High scores");
        this.midlet = midlet;
        this.game = game;
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Uses neither c nor d, so any command it receives has the same effect.
     */
    public void commandAction(Command c, Displayable d) {
        midlet.startGame(); 
    }
}
