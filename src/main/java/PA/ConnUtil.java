/*
 * Moves PA settings and audio between the application and the device through Device calls.
 * GetConfig and UploadConfig walk both PAs and every message slot of each on a SwingWorker thread,
 * filling or sending the caller's pat_configs and messages arrays while a progress monitor
 * advances one step per PA and one per slot. UploadWAV and DownloadWAV move one slot's audio the
 * same way, after checking its indices on the caller's thread. Results and failures reach the
 * caller through MyProgressListener.progressReady with a source name and an error code, while
 * UploadPATConfig and UploadPATMessage save synchronously and let exceptions propagate.
 */
package PA;

import Main.AudioConv;
import Main.Device;
import Main.PATConfig;
import Main.PATMessage;

import UI.CustomProgressMonitor;

import java.awt.Component;
import java.io.File;

import javax.swing.SwingWorker;

public class ConnUtil {

    /**
     * Returns at once, and the arrays are filled later on the worker thread, so the caller should
     * read them only after the listener gets "OK". pat_configs needs at least 2 entries and
     * messages 2 rows of 2 + PAT_NUM_MSG_SEC slots; otherwise the indexing throws, and that is
     * reported as error 462.
     */
    static public void GetConfig(Component parent,
            PATConfig[] pat_configs,
            PATMessage[][] messages,
            MyProgressListener frame_to_notify) {

        class myWorker extends SwingWorker {

            public Object construct() {
                System.out.println("work");
                return "work";
            }

            @Override
            public Object doInBackground() {
                //For each PA...

                CustomProgressMonitor pm = new CustomProgressMonitor(parent, "Recibiendo datos...", "", 0,
                        2 + (2 + Device.PAT_NUM_MSG_SEC) * 2);
                // The maximum set above is 2 + (2 + PAT_NUM_MSG_SEC) * 2: one step per PA plus one
                // per slot, for two PAs. If PAT_NUM_MSG_SEC were 4 that is 14 steps, numbered 0 to
                // 13 by progress++. The 1 ms delays make the monitor appear almost immediately.
                pm.setMillisToDecideToPopup(1);
                pm.setMillisToPopup(1);

                try {
                    int i = 0;
                    int j = 0;
                    int progress = 0;
                    for (i = 0; i < 2; i++) {
                        pm.setProgress(progress++);
                        pat_configs[i] = Device.PATGetConfig(i);

                        for (j = 0; j < 2 + Device.PAT_NUM_MSG_SEC; j++) {
                            pm.setProgress(progress++);
                            //Audio messages
                            messages[i][j] = Device.PATGetAudioHeader(i, j);
                        }
                        //if it is IMR mode, read only num PA 0:
                        if (PATConfig.enableIMR == true) {
                            // In IMR mode only PA 0 is read. The PA 1 entries keep whatever the
                            // caller's arrays held, and the monitor closes before reaching its
                            // maximum.
                            System.out.println("IMR mode, break!");
                            break;
                        }
                    }
                    pm.close();
                    frame_to_notify.progressReady("OK", "GetConfig", null, 0);
                } catch (Exception ex) {
                    pm.close();
                    // Any exception from a device read or from indexing stops the loop, leaving
                    // earlier entries filled and later ones untouched. The listener gets code 462,
                    // and the worker's result becomes an error string.
                    int error_code = 462;
                    System.out.println("#ERROR(GetConfig): " + ex.getMessage());
                    frame_to_notify.progressReady("Error", "GetConfig", ex, error_code);
                    return "Error " + ex;
                }
                return null;
            }

            public void finished() {
            }
        };

        myWorker worker = new myWorker();
        worker.execute();
    }

    /**
     * Runs on the caller's thread with no progress monitor or listener, so device errors propagate
     * straight to the caller.
     */
    static public void UploadPATConfig(PATConfig patconfig) throws Exception {
        Device.PATSaveConfig(patconfig);
    }

    /**
     * Same as UploadPATConfig, for the single message header picked by pat and msg.
     */
    static public void UploadPATMessage(int pat, int msg, PATMessage patmsg) throws Exception {
        Device.PATSaveAudioHeader(pat, msg, patmsg);
    }

    /**
     * Sends both PAs with no IMR shortcut, so both rows of pat_configs and messages must hold
     * non-null entries. A null one throws, and error 463 is reported after the earlier entries
     * have already been saved.
     */
    static public void UploadConfig(Component parent, PATConfig[] pat_configs,
            PATMessage[][] messages,
            MyProgressListener frame_to_notify) {

        class myWorker extends SwingWorker {

            public Object construct() {
                System.out.println("work");
                return "work";
            }

            @Override
            public Object doInBackground() {

                CustomProgressMonitor pm = new CustomProgressMonitor(parent, "Enviando configuración...", "", 0,
                        2 + (2 + Device.PAT_NUM_MSG_SEC) * 2);
                pm.setMillisToDecideToPopup(1);
                pm.setMillisToPopup(1);

                try {
                    int i = 0;
                    int j = 0;
                    int progress = 0;
                    for (i = 0; i < 2; i++) {
                        pm.setProgress(progress++);
                        // Stamps each config with its array position before saving, so it is
                        // written with the PA number it is sent for, whatever num_pat it held
                        // before.
                        pat_configs[i].num_pat = i;
                        Device.PATSaveConfig(pat_configs[i]);

                        for (j = 0; j < 2 + Device.PAT_NUM_MSG_SEC; j++) {
                            pm.setProgress(progress++);
                            Device.PATSaveAudioHeader(i, j, messages[i][j]);
                        }
                    }

                    pm.close();
                    frame_to_notify.progressReady("OK", "UploadConfig", null, 0);
                } catch (Exception ex) {
                    pm.close();
                    int error_code = 463;
                    System.out.println("#ERROR(" + error_code + "):" + ex.getMessage());
                    frame_to_notify.progressReady("Error", "UploadConfig", ex, error_code);
                    return "Error " + ex;
                }
                return null;
            }

            public void finished() {
            }
        };

        myWorker worker = new myWorker();
        worker.execute();
    }

    static public void UploadWAV(final boolean IVRMode, final Component parent,
            final int pa_num, final int msg_num,
            final String wavfile,
            final MyProgressListener frame_to_notify) throws Exception {

        // These checks run before any worker starts, so a pa_num above 1 or a msg_num above 1 +
        // PAT_NUM_MSG_SEC throws straight to the caller instead of reaching frame_to_notify.
        if (pa_num > 1) {
            throw new Exception("Error en num PA");
        }
        if (msg_num > (2 + Device.PAT_NUM_MSG_SEC - 1)) {
            throw new Exception("Error en num PA");
        }

        int samples = 0;
        if (msg_num < 2) {
            int max_samples = 160768;
            if (IVRMode) {
                max_samples = 321536;
            }
            if (samples >= max_samples) {
                throw new Exception("La máxima duración para mensajes primarios es "
                        + (max_samples - 1) / 8000 + " segundos.");
            }
        } else {
            int max_samples = 80384;
            if (IVRMode) {
                max_samples = 160768;
            }
            if (samples >= max_samples) {
                throw new Exception("La máxima duración para mensajes secundarios es "
                        + (max_samples - 1) / 8000 + " segundos.");
            }
        }

        class myWorker extends SwingWorker {

            public Object construct() {
                System.out.println("work");
                return "work";
            }

            @Override
            public Object doInBackground() {
                try {
                    System.out.println("#UploadWAV:|" + wavfile + "|");

                    // Converts the WAV file into the byte array that is sent. Only the file's base
                    // name goes along, so "/audio/hola.wav" is stored as "hola.wav", and the
                    // listener is handed on to Device.PATSaveAudioData.
                    byte[] ulaw = AudioConv.getByteArrayFromWav(wavfile);

                    Device.PATSaveAudioData(pa_num, msg_num, ulaw, new File(wavfile).getName(), frame_to_notify);
                    return ulaw;
                } catch (Exception ex) {
                    // Only failures are reported from this method, with code 464; on success the
                    // worker's result is the converted bytes.
                    int error_code = 464;
                    System.out.println("#ERROR(" + error_code + "):" + ex.getMessage());
                    frame_to_notify.progressReady("Error", "UploadWAV", ex, error_code);
                    return "Error(upWAV):|" + ex.getMessage() + "|";
                }
            }

            public void finished() {
            }
        };

        myWorker worker = new myWorker();
        worker.execute();
    }

    static public void DownloadWAV(final int pa_num, final int msg_num,
            final String wavfile, final MyProgressListener frame_to_notify) throws Exception {

        // As in UploadWAV, bad indices throw on the caller's thread before any worker starts.
        if (pa_num > 1) {
            throw new Exception("Error en num PA");
        }
        if (msg_num > (2 + Device.PAT_NUM_MSG_SEC - 1)) {
            throw new Exception("Error en num PA");
        }

        class myWorker extends SwingWorker {

            public Object construct() {
                System.out.println("work");
                return "work";
            }

            @Override
            public Object doInBackground() {
                try {
                    // The downloaded bytes become the worker's result. A failure instead notifies
                    // the listener with code 465 and makes the result an error string.
                    byte[] ulaw = Device.PATGetAudioData(pa_num, msg_num, frame_to_notify);
                    return ulaw;
                } catch (Exception ex) {
                    int error_code = 465;
                    System.out.println("#ERROR(" + error_code + "):" + ex.getMessage());
                    frame_to_notify.progressReady("Error", "DownloadWAV", ex, error_code);
                    return "Error(downWAV):|" + ex.getMessage() + "|";
                }
            }

            public void finished() {
            }
        };

        myWorker worker = new myWorker();

        worker.execute();
    }
}
