/*
 * Turns key presses on a Swing component into Vectrex controller state: four buttons kept
 * active-low in a bit mask, and two axes held at full deflection while an arrow key is down. The
 * constructor registers the object as a key listener on the source. keyPressed and keyReleased
 * then rewrite the fields, and the getters report them as bits, digital directions or signed
 * analog values. The four button keys can be rebound at run time through setButtonVirtualKey.
 */
package frc.emul.vectrex.swing;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * One of Vectrex controller.
 *
 */
public class Controller implements ISwingController, KeyListener {

    /** Bit array for buttons ([0..3]=ButtonsState) */
    private int buttons = 0x0F;

    /** Analog axis X value (signed byte) */
    private int axisX = 0;

    /** Analog axis Y value (signed byte) */
    private int axisY = 0;

    /** Virtual Key Codes for vector's buttons 1 to 4 */
    private int vk_BTN1 = KeyEvent.VK_Q, vk_BTN2 = KeyEvent.VK_S, vk_BTN3 = KeyEvent.VK_W, vk_BTN4 = KeyEvent.VK_X;

    /** Virtual Key Codes for vector's direction pad */
    private int vk_UP = KeyEvent.VK_UP, vk_DOWN = KeyEvent.VK_DOWN, vk_LEFT = KeyEvent.VK_LEFT, vk_RIGHT = KeyEvent.VK_RIGHT;

    /**
     * Constructor.
     *
     * @param source Source that sends keys
     */
    public Controller(Component source) {
        // Key events reach this listener only while the source component has keyboard focus.
        source.addKeyListener(this);
    }

    @Override
    public void keyTyped(KeyEvent e) {
        // Nothing to do
    }

    @Override
    public void keyPressed(KeyEvent e) {
        final int code = e.getKeyCode();
        // Each arrow key writes the signed-byte extreme, -128 or 127, straight over the axis, so
        // the most recent press wins. Matched keys are consumed, and unmatched keys are left
        // untouched.
        if (code==vk_LEFT) {
            axisX = -128;
            e.consume();
        } else if (code==vk_RIGHT) {
            axisX = 127;
            e.consume();
        } else if (code==vk_DOWN) {
            axisY = -128;
            e.consume();
        } else if (code==vk_UP) {
            axisY = 127;
            e.consume();
        } else if (code==vk_BTN1) {
            // Buttons are active-low: pressing clears the bit, so holding button 1 alone turns
            // buttons from 0x0F into 0x0E.
            buttons &= ~1;
            e.consume();
        } else if (code==vk_BTN2) {
            buttons &= ~2;
            e.consume();
        } else if (code==vk_BTN3) {
            buttons &= ~4;
            e.consume();
        } else if (code==vk_BTN4) {
            buttons &= ~8;
            e.consume();
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        final int code = e.getKeyCode();
        if (code==vk_LEFT) {
            // A release zeroes the axis only if it still points the released key's way: press
            // LEFT, then RIGHT (axisX 127), then release LEFT, and axisX stays 127.
            if (axisX < 0) axisX = 0;
            e.consume();
        } else if (code==vk_RIGHT) {
            if (axisX > 0) axisX = 0;
            e.consume();
        } else if (code==vk_DOWN) {
            if (axisY < 0) axisY = 0;
            e.consume();
        } else if (code==vk_UP) {
            if (axisY > 0) axisY = 0;
            e.consume();
        } else if (code==vk_BTN1) {
            // Setting the bit back restores the idle value 1 for that button.
            buttons |= 1;
            e.consume();
        } else if (code==vk_BTN2) {
            buttons |= 2;
            e.consume();
        } else if (code==vk_BTN3) {
            buttons |= 4;
            e.consume();
        } else if (code==vk_BTN4) {
            buttons |= 8;
            e.consume();
        }
    }

    @Override
    public void setButtonVirtualKey(int btnIndex, int vk) {
        // Indices 0 to 3 map to buttons 1 to 4, in the same order as the bits of buttons.
        switch (btnIndex) {
            case 0: vk_BTN1 = vk; break;
            case 1: vk_BTN2 = vk; break;
            case 2: vk_BTN3 = vk; break;
            case 3: vk_BTN4 = vk; break;
            default: throw new IllegalArgumentException("Invalid button index : " + btnIndex);
        }
    }

    @Override
    public int getButtonVirtualKey(int btnIndex) {
        switch (btnIndex) {
            case 0: return vk_BTN1;
            case 1: return vk_BTN2;
            case 2: return vk_BTN3;
            case 3: return vk_BTN4;
            default: throw new IllegalArgumentException("Invalid button index : " + btnIndex);
        }
    }

    @Override
    public boolean isButtonPressed(int btnIndex) {
        // With buttons 0x0B (binary 1011), only index 2 reads as pressed.
        return ((buttons>>btnIndex) & 1)==0;
    }

    @Override
    public int getButtonsState() {
        return buttons;
    }

    @Override
    public int getDigitalX() {
        // Collapses the analog value to -1, 0 or 1 by its sign.
        return axisX==0? 0: axisX<0? -1: 1;
    }

    @Override
    public int getDigitalY() {
        return axisY==0? 0: axisY<0? -1: 1;
    }

    @Override
    public int getAnalogX() {
        return axisX;
    }

    @Override
    public int getAnalogY() {
        return axisY;
    }
}
