package frc.emul.vectrex.swing;

import frc.emul.api.ui.IController;

/**
 * A controller.
 *
 */
public interface ISwingController extends IController {

    /**
     * Set the specified button index to a new Virtual Key Code.
     *
     * @param btnIndex Button index (0 to 3)
     * @param vk Virtual Key Code
     */
    void setButtonVirtualKey(int btnIndex, int vk);

    /**
     * Get Virtual Key Code mapped to the specified button.
     *
     * @param btnIndex Button index (0 to 3)
     * @return Virtual Key Code
     */
    int getButtonVirtualKey(int btnIndex);
}
