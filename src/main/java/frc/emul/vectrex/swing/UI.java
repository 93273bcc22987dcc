/*
 * Builds the emulator window and holds the pause flag and frame delay, which the emulation loop
 * reads through isPaused and getDelay. With no frame given, it creates one holding the display
 * canvas, a status label and a button row. The row has save, load, reset, a delay choice, a grid
 * toggle and pause. With a caller's frame, it only swaps in the canvas and fixes the delay at 14
 * ms. The buttons act on the global Vectrex.INSTANCE. Pausing shows the disassembled instruction
 * at the CPU's program counter and enables saving and loading the machine state to one fixed file.
 */
package frc.emul.vectrex.swing;

import frc.emul.api.IMemory;
import frc.emul.mc6809.Instruction;
import frc.emul.mc6809.Instructions;
import frc.emul.mc6809.MC6809;
import frc.emul.mc6809.Regs;
import frc.emul.mc6809.dasm.DasmCore;
import frc.emul.vectrex.Vectrex;
import frc.emul.vectrex.ui.opengl.Display;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * UI.
 *
 */
public class UI {

    /**
     * Grey ramp: index i gets brightness min(2i, 255), so index 64 is (128,128,128) and every
     * index from 128 up is full white.
     */
    private static Color[] colors;
    static {
        colors = new Color[256];
        for (int i=0; i<256; i++) {
            final int c = Math.min(2*i, 255);
            colors[i] = new Color(c, c, c);
        }
    }

    /** Delay values */
    private static final String[] DELAY_LBL;
    private static final long[] DELAY_VAL;
    static {
        DELAY_LBL = new String[] {"No delay", "1/250 s", "1/200 s", "1/150 s", "1/100 s", "1/90 s", "1/80 s", "1/70 s", "1/60 s", "1/50 s", "1/40 s", "1/25 s", "1/10 s", "1/5 s", "1 s"};
        // Entry 0 ("No delay") is left at Java's default of 0.
        DELAY_VAL = new long[DELAY_LBL.length];
        // Each value is the label's period rounded down to whole milliseconds: 1/70 s is 14.28 ms,
        // giving 14, and 1/150 s is 6.67 ms, giving 6.
        DELAY_VAL[ 1] =    4; DELAY_VAL[ 2] =    5; DELAY_VAL[ 3] =    6; DELAY_VAL[ 4] =   10; DELAY_VAL[ 5] =   11; DELAY_VAL[ 6] =   12; DELAY_VAL[ 7] =   14; DELAY_VAL[ 8] =   16; DELAY_VAL[ 9] =   20;
        DELAY_VAL[10] =   25; DELAY_VAL[11] =   40; DELAY_VAL[12] =  100; DELAY_VAL[13] =  200; DELAY_VAL[14] = 1000;
    }

    /** Pause flag */
    private boolean paused;

    /** Grid drawing flag */
    private boolean grid;

    /** Number of milliseconds between frames */
    private long delay;

    /** Display */
    private Display display;

    /** Status label */
    private JLabel lbl;
    /**
     * Decodes the instruction at the program counter when the user pauses.
     */
    private final Instructions INSTRUCTIONS = new Instructions(true);

    /** Save file name */
    private static final String FILENAME_SAVE = "F:/projects/vectrex/(data)/out/dump.bin";

    /**
     * Constructor.
     *
     * @param f Frame (null to create it if needed)
     * @param display Display
     */
    public UI(Frame f, Display display) {
        this.display = display;

        // Captured before f is reassigned below, because the sizing and visibility step must still
        // know whether the frame was created here.
        final boolean ownFrame = f==null;

        final Container container;
        if (f==null) {
            // Create frame
            final JFrame jf = new JFrame("Example Vectrex Emulator");
            jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            container = jf.getContentPane();
            f = jf;

            // Main panel
            final JPanel pc = new JPanel(new GridLayout(1, 0));
            pc.add(display.getCanvas());
            final JPanel p = new JPanel(new BorderLayout(10, 0));
            final JPanel p1 = new JPanel(new GridLayout(1, 0));
            final JPanel p2 = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 1));
            p.add(p1, BorderLayout.CENTER); p.add(p2, BorderLayout.SOUTH);

            lbl = new JLabel(" ");
            lbl.setFont(lbl.getFont().deriveFont(10f));
            p1.add(lbl);

            addSpecialButtons(p2);

            container.add(pc, BorderLayout.CENTER);
            container.add(p, BorderLayout.SOUTH);
        } else {
            // On this path lbl is never assigned, so updateFrames can only be used when the UI
            // built its own frame.
            f.removeAll();
            container = new JPanel(new BorderLayout(0, 0));
            f.add(display.getCanvas());
            // No delay combo exists in this mode, so the delay is fixed at 14 ms, the value of the
            // "1/70 s" entry.
            delay = 14;
        }

        // Only a frame made here is sized and shown. A supplied frame is revalidated and repainted
        // so the newly added canvas is laid out.
        if (ownFrame) {
            f.setSize(500, 700);
            f.setLocation(100, 10);
            f.setVisible(true);
        } else {
            f.invalidate();
            f.validate();
            f.repaint();
        }
    }

    /**
     * Update the status label text.
     *
     * @param txt Text to show
     */
    public void updateFrames(String txt) {
        lbl.setText(txt);
    }

    /**
     * Add special buttons.
     *
     * @param p Panel
     */
    private void addSpecialButtons(final JPanel p) {
        final AbstractButton b1 = new JToggleButton("GRID");
        b1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Kept in a field as well as pushed to the renderer, so both agree on the grid
                // state.
                grid = b1.isSelected();
                display.getRenderer().setGridDrawn(grid);
            }
        });
        final AbstractButton b2 = new JButton("RESET");
        b2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only reachable while running, because pausing disables this button.
                Vectrex.INSTANCE.reset();
            }
        });
        final AbstractButton b3 = new JButton("SAVE");
        b3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The stream is closed in finally whether or not saving throws. Errors are
                // printed, not rethrown, so the Swing event thread keeps going.
                DataOutputStream out = null;
                try {
                    out = new DataOutputStream(new FileOutputStream(FILENAME_SAVE));
                    Vectrex.INSTANCE.save(out);
                } catch (Exception ex) {
                    System.err.println("Error while saving emulator state :");
                    ex.printStackTrace(System.err);
                } finally {
                    if (out!=null) try { out.close(); } catch (Exception ex) {/**/}
                }
            }
        });
        final AbstractButton b4 = new JButton("LOAD");
        b4.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DataInputStream in = null;
                try {
                    in = new DataInputStream(new FileInputStream(FILENAME_SAVE));
                    // Reads back the file that SAVE writes, with the same close and error
                    // handling.
                    Vectrex.INSTANCE.load(in);
                } catch (Exception ex) {
                    System.err.println("Error while loading emulator state :");
                    ex.printStackTrace(System.err);
                } finally {
                    if (in!=null) try { in.close(); } catch (Exception ex) {/**/}
                }
            }
        });
        final AbstractButton b0 = new JToggleButton("Pause");
        b0.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Pausing swaps which buttons work: RESET only while running, SAVE and LOAD only
                // while paused, so state is saved and restored with emulation halted.
                paused = b0.isSelected();
                b2.setEnabled(!paused);
                b3.setEnabled(paused);
                b4.setEnabled(paused);
                if (!paused) {
                    // Gives keyboard focus back to the display so key input reaches it again after
                    // clicking the button.
                    display.getEventProducer().requestFocus();
                    lbl.setText(" ");
                } else {
                    final MC6809 cpu = Vectrex.INSTANCE.getCPU();
                    final Regs regs = cpu.getRegisters();
                    final IMemory mem = cpu.getMemory();
                    final int pc = cpu.getRegisters().PC();
                    final DasmCore dasm = new DasmCore(mem, regs, cpu.getBinder());
                    final Instruction ins = INSTRUCTIONS.fetch(mem, pc);
                    // DASM receives the address just past the opcode bytes, pc plus the opcode
                    // length.
                    final StringBuffer sb = dasm.DASM(ins, pc+ins.getOpcodeLen());
                    lbl.setText(sb.toString());
                }
            }
        });
        final JComboBox cb = new JComboBox<>(DELAY_LBL);
        cb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Labels and milliseconds line up by array position, so the selected index picks
                // the matching delay.
                delay = DELAY_VAL[cb.getSelectedIndex()];
            }
        });
        // Changing the selection from 0 to 7 fires the listener registered above, so the starting
        // delay becomes 14 ms. This only works because the listener is added first.
        cb.setSelectedIndex(7);
        // The UI starts running, so SAVE and LOAD stay disabled until Pause is selected.
        b3.setEnabled(false);
        b4.setEnabled(false);
        // The order of these adds sets the left-to-right order of the buttons in the right-aligned
        // row.
        p.add(b3);
        p.add(b4);
        p.add(b2);
        p.add(cb);
        p.add(b1);
        p.add(b0);
    }

    /**
     * Get current delay in milliseconds.
     *
     * @return Current delay
     */
    public long getDelay() { return delay; }

    /**
     * Get paused flag.
     *
     * @return Paused flag
     */
    public boolean isPaused() { return paused; }

}
