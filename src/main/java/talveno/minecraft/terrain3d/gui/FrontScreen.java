/*
 * Builds a menu screen with an optional header row, holding a back button and a centred bold
 * title, above a grid of large clickable tiles stacked in one column. addButtonPanel creates each
 * tile as a ButtonPanel holding a spacer, a ScalingIconLabel and two lines of text. The tile
 * paints its own gradient background, switches to a flat fill while the mouse is over it, and
 * calls the given Action when clicked. The tile's mouse listener and its paint code share the
 * mouseOver flag.
 */
package talveno.minecraft.terrain3d.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

public class FrontScreen extends JPanel
{
    /**
     * Used for the BorderLayout gaps, the outer empty border and the spacing between tiles.
     */
    private static final int GAP = 20;
    private static final float headingFontSize = 20f;
    private static final float subheadingFontSize = 16f;
    private final JPanel buttons;

    public FrontScreen(int rows)
    {
        // A null title skips the header, so no back action is needed.
        this(null, null, rows);
    }

    public FrontScreen(String title, Runnable onBack, int rows)
    {
        super(new BorderLayout(GAP, GAP));

        setBorder(BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP));
        // onBack is only run when the back button is clicked, and only a screen with a title has
        // that button.
        if (title != null)
        {
            JPanel header = GuiUtils.createJPanel(new BorderLayout());
            JButton backButton = new JButton("< Back");
            backButton.addActionListener(e -> onBack.run());
            header.add(backButton, BorderLayout.WEST);
            JLabel titleLabel = new JLabel(title, SwingConstants.CENTER);
            titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, headingFontSize));
            header.add(titleLabel, BorderLayout.CENTER);
            // Balances the back button so the title stays centred
            header.add(Box.createHorizontalStrut(backButton.getPreferredSize().width), BorderLayout.EAST);
            add(header, BorderLayout.NORTH);
        }

        // GridLayout with a nonzero row count derives the column count from the number of tiles,
        // so adding more tiles than rows adds columns. For example, 3 rows with 4 tiles gives (4 +
        // 2) / 3 = 2 columns.
        buttons = GuiUtils.createJPanel(new GridLayout(rows, 1, GAP, GAP));
        add(buttons, BorderLayout.CENTER);
    }

    public void addButtonPanel(String heading, String iconFilename, String subheading, Action action)
    {
        buttons.add(createButtonPanel(heading, iconFilename, subheading, action));
    }

    private JComponent createButtonPanel(String heading, String iconFilename, String subheading, Action action)
    {
        ButtonPanel mainPanel = new ButtonPanel();
        // The columns are a fixed 30% spacer, a fixed 260-pixel icon column and a growing
        // left-aligned text column. The single row grows and fills the tile's height.
        mainPanel.setLayout(new MigLayout("fill", "[30%!][260!][grow,left]", "[grow,fill]"));
        mainPanel.setBorder(new LineBorder(Color.GRAY, 1, true));
        // Because the panel is not opaque, its UI delegate does not fill a plain background over
        // the gradient that ButtonPanel draws before calling super.paintComponent.
        mainPanel.setOpaque(false);
        mainPanel.setMinimumSize(new Dimension(0, 0));

        // This empty panel fills the 30% column and pushes the icon and text to the right.
        mainPanel.add(GuiUtils.createJPanel(null));
        // Class.getResource resolves a name without a leading slash relative to this class's
        // package.
        ImageIcon icon = new ImageIcon(getClass().getResource(iconFilename));
        mainPanel.add(new ScalingIconLabel(icon), "grow");
        JPanel textPanel = GuiUtils.createJPanel(new MigLayout("insets 0, aligny center"));
        JLabel headingLabel = new JLabel(heading);
        headingLabel.setFont(headingLabel.getFont().deriveFont(headingFontSize));
        textPanel.add(headingLabel, "wrap");
        JLabel subheadingLabel = new JLabel(subheading);
        subheadingLabel.setFont(subheadingLabel.getFont().deriveFont(subheadingFontSize));
        textPanel.add(subheadingLabel, "wrap");
        mainPanel.add(textPanel, "left, grow");

        mainPanel.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e){
                // The Action receives null rather than an ActionEvent, so it must not depend on
                // its event argument.
                action.actionPerformed(null);
            }
            @Override
            public void mouseEntered(MouseEvent e){
                // ButtonPanel.paintComponent reads this flag, and repaint is needed for the tile
                // to redraw with the flat hover fill.
                mainPanel.mouseOver = true;
                mainPanel.repaint();
            }
            @Override
            public void mouseExited(MouseEvent e){
                mainPanel.mouseOver = false;
                mainPanel.repaint();
            }});

        return mainPanel;
    }

    /**
     * Draws an icon scaled to the component's current size, so the tile's icon column can shrink
     * without clipping it.
     */
    private static class ScalingIconLabel extends JComponent
    {
        private final ImageIcon icon;

        ScalingIconLabel(ImageIcon icon)
        {
            this.icon = icon;
        }

        @Override
        public Dimension getPreferredSize()
        {
            return new Dimension(icon.getIconWidth(), icon.getIconHeight());
        }

        @Override
        public Dimension getMinimumSize()
        {
            // A zero minimum lets layouts give the component less room than the icon's natural
            // size, and paintComponent then scales the icon down.
            return new Dimension(0, 0);
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            // Shrinks the icon to fit, never enlarges it
            double scale = Math.min(1.0, Math.min((double) getWidth() / icon.getIconWidth(), (double) getHeight() / icon.getIconHeight()));
            // A 200x100 icon in a 100x100 area gets scale min(1, 0.5, 1) = 0.5, so it is drawn
            // 100x50 at (0, 25). In a 400x400 area the scale stays 1, and the 200x100 image is
            // centred at (100, 150).
            int w = (int) (icon.getIconWidth() * scale);
            int h = (int) (icon.getIconHeight() * scale);
            // Working on a copy keeps the interpolation hint from reaching other painting, and the
            // copy is disposed afterwards.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.drawImage(icon.getImage(), (getWidth()-w)/2, (getHeight()-h)/2, w, h, null);
            g2.dispose();
        }
    }

    /**
     * Tile background: mouseOver chooses between a flat light fill and a light-to-dark-to-light
     * vertical gradient.
     */
    private static class ButtonPanel extends JPanel
    {
        public boolean mouseOver;
        private static final Color color1 = new Color(251, 251, 252);
        private static final Color color2 = new Color(214, 217, 223);

        @Override
        protected void paintComponent(Graphics g)
        {
            Graphics2D g2 = (Graphics2D) g;
            Paint oldPaint = g2.getPaint();
            if (mouseOver)
            {
                g2.setPaint(color1);
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
            else
            {
                // Gradient down to a solid middle band, then back up again
                int line1 = (int) (getHeight() * 0.45);
                // With a height of 100, line1 is 45 and line2 is 55. Rows 0 to 44 shade from
                // color1 to color2, rows 45 to 54 are solid color2, and rows 55 to 99 shade back
                // to color1.
                int line2 = (int) (getHeight() * 0.55);
                GradientPaint p = new GradientPaint(0, 0, color1, 0, line1, color2);
                g2.setPaint(p);
                g2.fillRect(0, 0, getWidth(), line1);
                g2.setPaint(color2);
                g2.fillRect(0, line1, getWidth(), line2 - line1);
                GradientPaint reversePaint = new GradientPaint(0, line2, color2, 0, getHeight(), color1);
                g2.setPaint(reversePaint);
                g2.fillRect(0, line2, getWidth(), getHeight() - line2);
            }
            // This Graphics is the caller's own, not a copy, so its original paint is put back
            // before it is used for further painting.
            g2.setPaint(oldPaint);
            super.paintComponent(g);
        }
    }
}
