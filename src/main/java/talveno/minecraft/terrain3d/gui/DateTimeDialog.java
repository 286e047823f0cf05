/*
 * Collects a date, a quarter-hour time of day and a time change rate, and sends them to the
 * Terrain3D obtained from the TerrainController. The constructor runs init, which builds every
 * control, so the getters work only after construction. The time combo's item listener and the
 * spinner's change listener push values as they change, but editing the date alone sends nothing
 * until the time changes or OK is pressed. Callers can read isCancelled and the getters once the
 * dialog is hidden.
 */
package talveno.minecraft.terrain3d.gui;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

/**
 * Non-modal dialog whose time and rate controls take effect on the terrain while it is open. OK
 * applies the selected date, time and rate.
 */
public class DateTimeDialog extends JDialog
{
    /**
     * Starts true and only OK clears it, so closing the dialog through its window frame also
     * leaves it reading as cancelled.
     */
    private boolean cancelled;
    /**
     * The time picker covers hours from lowestHour up to but not including highestHour, so with 4
     * and 21 the entries run from 4:00 to 20:45, 68 in all.
     */
    private static int lowestHour = 4;
    private static int highestHour = 21;
    private JXDatePicker datePicker;
    private JComboBox<String> timePicker;
    private JSpinner timeChangeRateSpinner;
    private TerrainController terrainController;

    public DateTimeDialog(Frame owner, LocalDate initialDate, float initialHour, TerrainController terrainController)
    {
        super(owner);
        getContentPane().setBackground(GuiUtils.BACKGROUND);
        cancelled = true;
        setModal(false);
        setResizable(false);
        this.terrainController = terrainController;
        init(initialDate, initialHour);
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public LocalDate getSelectedDate()
    {
        // The picker holds a java.util.Date, which is read back as a LocalDate in the system
        // default zone, the same zone init used to build it from the start of the initial day.
        return LocalDate.ofInstant(datePicker.getDate().toInstant(), ZoneId.systemDefault());
    }

    public float getSelectedHour()
    {
        // Each entry of the time picker is a quarter hour, starting at lowestHour
        int index = timePicker.getSelectedIndex();
        // For example, index 5 gives 4 + 1.25 = 5.25, which is the 5:15 entry.
        return (float) (lowestHour + (index * 0.25));
    }

    private void init(LocalDate initialDate, float initialHour)
    {
        setTitle("Change Date and Time");
        setLayout(new MigLayout());

        add(new JLabel("Date:"));
        datePicker = new JXDatePicker(Date.from(initialDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
        add(datePicker, "wrap");

        add(new JLabel("Time of day:"));
        timePicker = createTimePicker(initialHour);
        timePicker.addItemListener(getTimeChangeListener());
        add(timePicker, "wrap");

        add(new JLabel("Time change rate:"));
        timeChangeRateSpinner = createTimeChangeRateSpinner();
        add(timeChangeRateSpinner, "wrap");

        add(getBottomPanel());
    }

    private ItemListener getTimeChangeListener()
    {
        return new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                // Item events fire for both deselection and selection, so this can run twice per
                // change.
                terrainController.getTerrain3D().setDateTime(getSelectedDate(), getSelectedHour());
            }
        };
    }

    private JComboBox<String> createTimePicker(float initialHour)
    {
        JComboBox<String> result = new JComboBox<>();
        for (int i = lowestHour; i < highestHour; i++)
        {
            result.addItem(i + ":00");
            result.addItem(i + ":15");
            result.addItem(i + ":30");
            result.addItem(i + ":45");
        }
        // The cast truncates, so an initialHour of 6.6 gives (6.6 - 4) * 4 = 10.4 and index 10,
        // the 6:30 entry. Out-of-range hours are clamped: 22 gives 72 and becomes 67 (20:45), and
        // 3 gives -4 and becomes 0.
        int index = (int) ((initialHour - lowestHour) * 4);
        result.setSelectedIndex(Math.max(0, Math.min(result.getItemCount() - 1, index)));
        return result;
    }

    private JSpinner createTimeChangeRateSpinner()
    {
        float initialRate = terrainController.getTerrain3D().getTimeChangeRate();
        // The double-typed model stores Double values, which is why getSelectedTimeChangeRate
        // reads them through Number. The initial rate must lie between 0 and 100000, or the model
        // constructor throws IllegalArgumentException.
        JSpinner result = new JSpinner(new SpinnerNumberModel(initialRate, 0d, 100_000d, 1d));
        result.setToolTipText("0 = time does not change, 1 = real time, 10 = ten times faster than real time");
        // Every spinner edit updates the terrain's rate at once, whether or not OK is pressed
        // later.
        result.addChangeListener(e -> terrainController.getTerrain3D().setTimeChangeRate(getSelectedTimeChangeRate()));
        return result;
    }

    public float getSelectedTimeChangeRate()
    {
        return ((Number) timeChangeRateSpinner.getValue()).floatValue();
    }

    private JPanel getBottomPanel()
    {
        JPanel inside = GuiUtils.createJPanel(new GridLayout(1, 2));
        inside.add(getOKButton());
        inside.add(getCancelButton());
        return inside;
    }

    private JButton getOKButton()
    {
        return new JButton(new AbstractAction("OK")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Cleared first so isCancelled reads false once the dialog hides. Date, hour and
                // rate are all sent again because the date picker has no listener of its own.
                cancelled = false;
                terrainController.getTerrain3D().setDateTime(getSelectedDate(), getSelectedHour());
                terrainController.getTerrain3D().setTimeChangeRate(getSelectedTimeChangeRate());
                setVisible(false);
            }
        });
    }
    private JButton getCancelButton()
    {
        return new JButton(new AbstractAction("Cancel")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Only hides the dialog; nothing is sent to the terrain.
                cancelled = true;
                setVisible(false);
            }
        });
    }
}
