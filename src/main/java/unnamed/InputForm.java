/*
 * Collects one line of text from the player on an LCDUI form, then hands the display back to the
 * game canvas. The constructor picks a hint for the input type. show builds the form and pauses
 * the game, and commandAction checks the entry against a per-type character set before storing it.
 * The caller polls isSubmitted and reads the result with consumeText. The OK and Back commands and
 * the error label are static, so every form shares the ones built with the first font.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import phone.Midlet;

public final class InputForm implements CommandListener
{

    /**
     * Allowed characters for type 1 are lowercase Latin letters plus the ten digits. Type 2 uses
     * symbols and type 3 uses digits. Type 0 has no set, so it accepts any text.
     */
    private final char[] letters = {'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p', 'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l', 'z', 'x', 'c', 'v', 'b', 'n', 'm', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
    private final char[] symbols = {'+', '#', '*', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
    private final char[] digits = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
    private static Command okCommand = null;
    private static Command cancelCommand = null;
    private TextField textField = null;
    private Form form = null;
    private static String errorPrefix = null;
    private TextRenderer2 font = null;
    private String title = null;
    private String text = null;
    private int maxSize = 0;
    private byte inputType = 0;
    private String hint = null;
    private boolean submitted = false;



    public InputForm(TextRenderer2 font, String title, String text, int maxSize, byte inputType)
    {
        this.font = font;
        this.title = title;
        this.text = text;
        this.maxSize = maxSize;
        this.inputType = inputType;

        if(inputType == 1)
        {
            hint = (new WrappedText(font, GameResources.inputHintLetters)).toString();
        }
        else if(inputType == 3)
        {
            hint = (new WrappedText(font, GameResources.inputHintDigits)).toString();
        }
        else if(inputType == 2)
        {
            hint = (new WrappedText(font, GameResources.inputHintNumber)).toString();
        }
        else
        {
            hint = new String();
        }

        // The error label is static and built once, so later fonts do not change it.
        if(errorPrefix == null)
        {
            errorPrefix = (new WrappedText(font, GameResources.invalidInputLabel)).toString();
        }

    }

    public final void show()
    {
        // The form is built only on the first call and then reused. The field therefore keeps the
        // text it was created with, and a later setText changes what consumeText returns but not
        // what the field shows.
        if(form == null)
        {
            form = new Form(title.toString());

            switch(inputType)
            {
                case 0:
                    textField = new TextField(title.toString(), text.toString(), maxSize,  TextField.ANY);
                    break;
                case 1:
                    textField = new TextField(title.toString(), text.toString(), maxSize, TextField.ANY);
                    break;
                case 2:
                    textField = new TextField(title.toString(), text.toString(), maxSize, TextField.PHONENUMBER);
                    break;
                case 3:
                    textField = new TextField(title.toString(), text.toString(), maxSize, TextField.DECIMAL);
                    break;
            }

            // commandAction tells the two shared commands apart by identity, so it only works with
            // these same objects.
            if(okCommand == null)
            {
                okCommand = new Command(((new WrappedText(font, GameResources.okLabel)).toString()), Command.OK, 1);
                cancelCommand = new Command(((new WrappedText(font, GameResources.backLabel)).toString()), Command.BACK,
                        1);
            }

            form.append(textField);
            form.append(new StringItem(null, hint));

            form.addCommand(okCommand);
            form.addCommand(cancelCommand);

            form.setCommandListener(this);
        }

        // The game is paused before the form takes the display, and it is resumed in commandAction
        // on either command.
        Midlet.pauseGame();

        Midlet.display.setCurrent(form);
    }

    public final boolean isSubmitted()
    {
        return submitted;
    }

    public final String consumeText()
    {
        // Clearing the flag means each accepted entry is reported once. Before any entry is
        // accepted, this returns the constructor's or setText's text.
        if(submitted)
        {
            submitted = false;
        }

        return text;
    }

    public final void setText(String text)
    {
        this.text = text;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == okCommand)
        {
            // The string produced by TextRenderer2.toLowerCyrillic is both what gets checked and
            // what gets stored, not the raw field text.
            String entry = TextRenderer2.toLowerCyrillic(textField.getString());
            boolean valid = true;

            char[] allowed = null;

            // allowed characters depend on the input type
            if(inputType == 1)
            {
                allowed = letters;
            }
            else if(inputType == 2)
            {
                allowed = symbols;
            }
            else if(inputType == 3)
            {
                allowed = digits;
            }

            if(allowed != null)
            {
                // Every character must appear in the allowed set, and the first missing one ends
                // the scan. For example, type 3 with the entry 12a fails on 'a', while an empty
                // entry passes.
                for(int i = 0; i < entry.length(); i++)
                {
                    char ch = entry.charAt(i);
                    boolean found = false;

                    for(int k = 0; k < allowed.length; k++)
                    {
                        if(ch == allowed[k])
                        {
                            found = true;
                            break;
                        }
                    }

                    if(!found)
                    {
                        valid = false;
                        break;
                    }
                }
            }

            if(!valid)
            {
                // Index 1 is the hint item appended after the field. It is replaced by the error
                // label followed by the hint, and the form stays open for another try.
                form.set(1, new StringItem(null, new StringBuffer().append(errorPrefix).append(' ').append(
                        hint).toString()));
                return;
            }

            // The text is stored before submitted is set, so a caller that sees the flag reads the
            // new entry.
            text = entry;
            Midlet.canvas.setFullScreenMode(true);
            Midlet.display.setCurrent(Midlet.canvas);
            Midlet.resumeGame();
            submitted = true;
        } else
        if(command == cancelCommand)
        {
            // Back returns to the canvas without touching text or submitted, so the earlier value
            // stands.
            Midlet.canvas.setFullScreenMode(true);
            Midlet.display.setCurrent(Midlet.canvas);
            Midlet.resumeGame();
        }
    }
}
