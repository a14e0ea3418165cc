/*
 * Interface fields are implicitly static and final, so every implementer shares one configs array
 * and one message grid.
 */
package PA;

import Main.Device;
import Main.PATConfig;
import Main.PATMessage;

/**
 * Interface for digital P/A settings
 *
 */
public interface PAInterface {
    PATConfig[] pat_configs = new PATConfig[2];
    PATMessage[][] messages = new PATMessage[2][Device.PAT_NUM_MSG_SEC+2];
    void PATChanged(int num_pat);
    void MsgChanged(int num_pat,int msgn);
}
