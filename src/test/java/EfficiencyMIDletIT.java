/*
 * Drives the packaged suite through MicroEmulator's headless launcher and works its form the way a
 * handset would. start launches the JAR named by the suite.jar system property on a chosen device
 * description and polls until a Form is current. item and text find items by trimmed label, press
 * fires a soft key's Command through the display, and type presses and releases one keypad button
 * through the device's input method. Every test starts the suite afresh, and all helpers reach the
 * display through MIDletBridge.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * Runs the suite JAR in MicroEmulator's headless mode, as its application manager starts it, and
 * works the EFFICIENCY form the way the phone does.
 */
public class EfficiencyMIDletIT
{
    private static final String DEFAULT_DEVICE = "org/microemu/device/default/device.xml";

    /**
     * The second device description: on it a typed digit changes the field but not the results
     * until Calc is pressed.
     */
    private static final String S55_DEVICE = "org/microemu/device/default/s55.xml";

    /**
     * Result labels in the order results joins them, so each expected string in the tests lists
     * its values in this order.
     */
    private static final String[] RESULTS = {"MACHINE AVAILABILITY", "PERFORMANCE", "QUALITY RATE", "O-E-E", "PARTS PER HOUR", "SHIFT TIME IN HOURS"};

    // Starts the suite on the given device and waits until its form is shown
    private static Form start(String device) throws InterruptedException
    {
        Headless.main(new String[] {"--device", device, System.getProperty("suite.jar")});
        // Polls up to 100 times at 50 ms, about five seconds; if no Form appears, the return
        // yields null or fails its cast.
        for (int tries = 0; tries < 100 && !(display().getCurrent() instanceof Form); tries++)
        {
            Thread.sleep(50);
        }
        return (Form) display().getCurrent();
    }

    private static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static Item item(Form form, String label)
    {
        for (int index = 0; index < form.size(); index++)
        {
            // Labels are compared after trimming, and the first match wins, so padded labels still
            // match.
            if (form.get(index).getLabel().trim().equals(label))
            {
                return form.get(index);
            }
        }
        throw new AssertionError("no item " + label);
    }

    private static String text(Form form, String label)
    {
        Item item = item(form, label);
        // Any item that is not a TextField is cast to StringItem, so another item type under a
        // result label throws ClassCastException.
        return item instanceof TextField ? ((TextField) item).getString() : ((StringItem) item).getText();
    }

    private static String results(Form form)
    {
        StringBuilder shown = new StringBuilder();
        for (int index = 0; index < RESULTS.length; index++)
        {
            // The bar goes only between entries, so a blank result leaves adjacent bars, as in
            // "90.0|0.0|||29|8".
            shown.append(index == 0 ? "" : "|").append(text(form, RESULTS[index]));
        }
        return shown.toString();
    }

    // Fires a soft key: the host hands the Command that the shown screen holds to the display
    private static void press(String command)
    {
        for (Enumeration commands = display().getCurrentUI().getCommandsUI().elements(); commands.hasMoreElements();)
        {
            CommandUI commandUI = (CommandUI) commands.nextElement();
            if (commandUI.getCommand().getLabel().equals(command))
            {
                // The current displayable is passed as the command's source, as a real soft key
                // press does.
                display().commandAction(commandUI.getCommand(), display().getCurrent());
                return;
            }
        }
        throw new AssertionError("no command " + command);
    }

    // Types a digit into the focused field through the phone's keypad
    private static void type(char digit)
    {
        // The cast assumes a J2SE device, and the digit lands in whichever field has focus.
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Enumeration buttons = DeviceFactory.getDevice().getButtons().elements(); buttons.hasMoreElements();)
        {
            J2SEButton button = (J2SEButton) buttons.nextElement();
            if (button.getName().equals(String.valueOf(digit)))
            {
                // Press and release are both sent so the input method completes one keystroke.
                input.buttonPressed(button, digit);
                input.buttonReleased(button, digit);
                return;
            }
        }
        throw new AssertionError("no key " + digit);
    }

    @Test
    public void startShowsTheDefaultsAndTheirResults() throws Exception
    {
        Form form = start(DEFAULT_DEVICE);

        assertEquals("EFFICIENCY", form.getTitle());
        String[] inputs = {"ACTUAL SECONDS", "TOTAL DOWNTIME", "SHIFT TIME", "TOTAL SCRAP", "PART PER HOUR", "SHIFT OUTPUT"};
        String[] defaults = {"125", "0", "480", "0", "29", "232"};
        for (int index = 0; index < inputs.length; index++)
        {
            assertEquals(inputs[index], defaults[index], text(form, inputs[index]));
        }
        // These agree with 480 minutes giving 8 hours, and 3600 / 125 = 28.8 parts per hour shown
        // as 29.
        assertEquals("100.0|100.0|100|100.0|29|8", results(form));
    }

    @Test
    public void calcComputesTheResultsFromTheInputs() throws Exception
    {
        Form form = start(DEFAULT_DEVICE);

        ((TextField) item(form, "TOTAL DOWNTIME")).setString("48");
        ((TextField) item(form, "TOTAL SCRAP")).setString("10");
        ((TextField) item(form, "SHIFT OUTPUT")).setString("200");
        press("Calc");
        // These agree with availability (480 - 48) / 480 = 90.0, performance 200 / (29 × 7.2) ≈
        // 95.8, quality (200 - 10) / 200 = 95, and O-E-E 0.9 × 0.958 × 0.95 ≈ 81.9.
        assertEquals("90.0|95.8|95|81.9|29|8", results(form));

        // An empty field counts as 0, and a zero shift output leaves the quality rate blank, and
        // with it the O-E-E
        ((TextField) item(form, "SHIFT OUTPUT")).setString("");
        press("Calc");
        // The emptied field is written back as 0, not left empty.
        assertEquals("0", text(form, "SHIFT OUTPUT"));
        assertEquals("90.0|0.0|||29|8", results(form));
    }

    @Test
    public void aFieldChangeRecalculatesAtOnce() throws Exception
    {
        Form form = start(DEFAULT_DEVICE);

        // Focus starts on ACTUAL SECONDS, so the 0 is appended to 125.
        type('0');
        assertEquals("1250", text(form, "ACTUAL SECONDS"));
        // 3600 / 1250 = 2.88, shown as 3, proving the change alone recalculated.
        assertEquals("3", text(form, "PARTS PER HOUR"));
    }

    @Test
    public void onABlockedPlatformOnlyCalcRecalculates() throws Exception
    {
        Form form = start(S55_DEVICE);

        type('0');
        assertEquals("1250", text(form, "ACTUAL SECONDS"));
        // Still the old 29, because this device waits for Calc.
        assertEquals("29", text(form, "PARTS PER HOUR"));
        press("Calc");
        assertEquals("3", text(form, "PARTS PER HOUR"));
    }

    @Test
    public void exitEndsTheMIDlet() throws Exception
    {
        Form form = start(DEFAULT_DEVICE);

        press("Exit");
        // Waits for the form to leave the display before checking which MIDlet is current.
        for (int tries = 0; tries < 100 && display().getCurrent() == form; tries++)
        {
            Thread.sleep(50);
        }
        assertNotEquals("EfficiencyMIDlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
        assertNotEquals(form, display().getCurrent());
    }
}
