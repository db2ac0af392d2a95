/*
 * Runs a single-screen efficiency calculator on a MIDP phone: numeric text fields take the inputs,
 * and string items show the results kept by a SpreadsheetMath instance. Two methods move data
 * between the screen and the calculator: saveInputs parses every input field into it, and
 * refreshOutputs writes its values back into the form. The Calc command always runs that pair, and
 * so does every item change unless the constructor found a blocked platform prefix. Pausing or
 * destroying the MIDlet saves the inputs, so the next startApp shows them again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class EfficiencyMIDlet
        extends MIDlet
        implements ItemStateListener, CommandListener
{
    /**
     * Single calculator shared by saveInputs, which writes into it, and refreshOutputs, which
     * reads from it; it lives as long as the MIDlet.
     */
    private SpreadsheetMath calculator;

    private Display display;

    private Form[] forms;

    private Command exitCommand;

    private Command calcCommand;

    private TextField actualSecondsField;

    private TextField totalDowntimeField;

    private TextField shiftTimeField;

    private TextField totalScrapField;

    private TextField partPerHourField;

    private TextField shiftOutputField;

    private StringItem machineAvailabilityItem;

    private StringItem performanceItem;

    private StringItem qualityRateItem;

    private StringItem oeeItem;

    private StringItem partsPerHourItem;

    private StringItem shiftHoursItem;

    private StringItem spacerItem;

    private StringItem emailItem;

    private StringItem websiteItem;

    private StringItem phonePageItem;

    private TextField plannedStopField;

    private String pendingValue = null;

    /**
     * Cleared only by the constructor's platform check and read only by itemStateChanged; the Calc
     * command works either way.
     */
    private boolean autoRecalculate = true;

    // Platforms on which recalculation on every item change is turned off
    private final String[] blockedPlatforms = {"M45", "S55", "SL55", "M55", "MC60", "SIE"};

    // Constructor
    public EfficiencyMIDlet()
    {
        // Disable auto recalculation when the platform name starts with a blocked prefix
        String platform = System.getProperty("microedition.platform");
        if (platform != null)
        {
            for (int index = 0; index < blockedPlatforms.length; index++)
            {
                int blockedLength = blockedPlatforms[index].length();
                int platformLength = platform.length();
                // The prefix is cut to the shorter length, so a platform string shorter than the
                // blocked entry can never equal it. For "SL55/xx", "S55" compares "SL5" and
                // misses, while "SL55" compares "SL55" and matches.
                int compareLength = Math.min(blockedLength, platformLength);
                String platformPrefix = platform.substring(0, compareLength);
                if (platformPrefix.compareTo(blockedPlatforms[index]) == 0)
                {
                    autoRecalculate = false;
                    // One match is enough, so the remaining prefixes are not checked.
                    break;
                }
            }
        }

        calculator = new SpreadsheetMath();

        display = Display.getDisplay(this);

        exitCommand = new Command("Exit", Command.EXIT, 2);
        // In MIDP a lower priority number ranks higher, so Calc (1) is placed ahead of Exit (2).
        calcCommand = new Command("Calc", Command.SCREEN, 1);

        forms = new Form[1];
        forms[0] = new Form("EFFICIENCY");

        // These default strings are overwritten by the first startApp, because refreshOutputs runs
        // there before any saveInputs has stored them.
        actualSecondsField = new TextField("ACTUAL SECONDS ", "125", 15, TextField.NUMERIC);
        forms[0].append(actualSecondsField);

        totalDowntimeField = new TextField("TOTAL DOWNTIME ", "0", 15, TextField.NUMERIC);
        forms[0].append(totalDowntimeField);

        shiftTimeField = new TextField("SHIFT TIME ", "480", 15, TextField.NUMERIC);
        forms[0].append(shiftTimeField);

        totalScrapField = new TextField("TOTAL SCRAP ", "0", 15, TextField.NUMERIC);
        forms[0].append(totalScrapField);

        partPerHourField = new TextField("PART PER HOUR ", "29", 15, TextField.NUMERIC);
        forms[0].append(partPerHourField);

        shiftOutputField = new TextField("SHIFT OUTPUT ", "232", 15, TextField.NUMERIC);
        forms[0].append(shiftOutputField);

        machineAvailabilityItem = new StringItem("MACHINE AVAILABILITY ", "");
        forms[0].append(machineAvailabilityItem);

        performanceItem = new StringItem("PERFORMANCE ", "");
        forms[0].append(performanceItem);

        qualityRateItem = new StringItem("QUALITY RATE ", "");
        forms[0].append(qualityRateItem);

        oeeItem = new StringItem("O-E-E ", "");
        forms[0].append(oeeItem);

        partsPerHourItem = new StringItem("PARTS PER HOUR ", "0");
        forms[0].append(partsPerHourItem);

        shiftHoursItem = new StringItem("SHIFT TIME IN HOURS ", "0");
        forms[0].append(shiftHoursItem);

        spacerItem = new StringItem(" ", "");
        forms[0].append(spacerItem);

        emailItem = new StringItem("Email : contact@mail.example ", "");
        forms[0].append(emailItem);

        websiteItem = new StringItem("http://pages.example/ ", "");
        forms[0].append(websiteItem);

        phonePageItem = new StringItem("SamplePhonePage ", "");
        forms[0].append(phonePageItem);

        // Appended last and with a blank label, so this input sits below the contact lines at the
        // end of the form.
        plannedStopField = new TextField(" ", "0", 15, TextField.NUMERIC);
        forms[0].append(plannedStopField);

        // The same listener wiring is applied to every form, so both command handling and per-item
        // recalculation go through this class.
        for (int i = 0; i < forms.length; ++i)
        {
            forms[i].addCommand(calcCommand);
            forms[i].addCommand(exitCommand);
            forms[i].setCommandListener(this);
            forms[i].setItemStateListener(this);
        }
    }

    // Writes the calculator's values back into the form
    private void refreshOutputs()
    {
        // Each input field is rewritten with the calculator's value at zero decimals, so after a
        // refresh the field shows the parsed and formatted number instead of the raw text that was
        // typed.
        actualSecondsField.setString(SpreadsheetMath.formatFixed(calculator.getActualSeconds(), 0));

        totalDowntimeField.setString(SpreadsheetMath.formatFixed(calculator.getTotalDowntime(), 0));

        shiftTimeField.setString(SpreadsheetMath.formatFixed(calculator.getShiftTime(), 0));

        totalScrapField.setString(SpreadsheetMath.formatFixed(calculator.getTotalScrap(), 0));

        partPerHourField.setString(SpreadsheetMath.formatFixed(calculator.getPartPerHour(), 0));

        shiftOutputField.setString(SpreadsheetMath.formatFixed(calculator.getShiftOutput(), 0));

        // When isFiniteNumber rejects the ratio, toText renders it instead of formatFixed;
        // otherwise the value is shown with one decimal.
        machineAvailabilityItem.setText(SpreadsheetMath.isFiniteNumber(calculator.getCachedMachineAvailability()) ? SpreadsheetMath.formatFixed(calculator.getCachedMachineAvailability(), 1) : SpreadsheetMath.toText(calculator.getCachedMachineAvailability()));

        performanceItem.setText(SpreadsheetMath.isFiniteNumber(calculator.getCachedPerformance()) ? SpreadsheetMath.formatFixed(calculator.getCachedPerformance(), 1) : SpreadsheetMath.toText(calculator.getCachedPerformance()));

        // Unlike the other three ratios, quality rate goes through toDisplayText rather than a
        // fixed one-decimal format.
        qualityRateItem.setText(SpreadsheetMath.isFiniteNumber(calculator.getCachedQualityRate()) ? SpreadsheetMath.toDisplayText(calculator.getCachedQualityRate()) : SpreadsheetMath.toText(calculator.getCachedQualityRate()));

        oeeItem.setText(SpreadsheetMath.isFiniteNumber(calculator.getCachedOee()) ? SpreadsheetMath.formatFixed(calculator.getCachedOee(), 1) : SpreadsheetMath.toText(calculator.getCachedOee()));

        partsPerHourItem.setText(SpreadsheetMath.formatFixed(calculator.getCachedPartsPerHour(), 0));

        shiftHoursItem.setText(SpreadsheetMath.formatFixed(calculator.getCachedShiftHours(), 0));

        // plannedStopField is both an input, read in saveInputs, and an output, written here.
        plannedStopField.setString(SpreadsheetMath.formatFixed(calculator.getPlannedStopTime(), 0));
    }

    // Reads the form's input fields into the calculator
    private void saveInputs()
    {
        calculator.setActualSeconds(SpreadsheetMath.parseOrZero(actualSecondsField.getString()));

        calculator.setTotalDowntime(SpreadsheetMath.parseOrZero(totalDowntimeField.getString()));

        calculator.setShiftTime(SpreadsheetMath.parseOrZero(shiftTimeField.getString()));

        calculator.setTotalScrap(SpreadsheetMath.parseOrZero(totalScrapField.getString()));

        calculator.setPartPerHour(SpreadsheetMath.parseOrZero(partPerHourField.getString()));

        calculator.setShiftOutput(SpreadsheetMath.parseOrZero(shiftOutputField.getString()));

        calculator.setPlannedStopTime(SpreadsheetMath.parseOrZero(plannedStopField.getString()));
    }

    // called when the MIDlet is started or restarted
    public void startApp()
    {
        // Refilling the form here makes it show the calculator's current state both on first start
        // and after a pause.
        refreshOutputs();

        display.setCurrent(forms[0]);
    }

    // called when the MIDlet is paused; the inputs are saved, so startApp refills the form with
    // what was typed
    public void pauseApp()
    {
        saveInputs();
    }

    public void destroyApp(boolean unconditional)
    {
        // Storing the inputs here also covers the Exit path, because commandAction calls this
        // before notifyDestroyed, and notifyDestroyed does not call destroyApp itself.
        saveInputs();
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if (command == calcCommand)
        {
            // Saving must come first; refreshing alone would overwrite what was just typed with
            // the calculator's older values.
            saveInputs();
            refreshOutputs();
        }
        else if (command == exitCommand)
        {
            destroyApp(false);
            notifyDestroyed();
        }
    }

    public void itemStateChanged(Item item)
    {
        // Recalculate on every change unless the platform is blocked
        if (this.autoRecalculate == true)
        {
            // Setting the fields in code does not raise item-state events in MIDP, so the writes
            // made by refreshOutputs do not call this method again.
            saveInputs();
            refreshOutputs();
        }
    }
}
