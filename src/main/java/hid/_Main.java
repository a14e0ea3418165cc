/*
 * Starts the program by setting the system look and feel, reading up to four command-line
 * arguments into static fields and then opening one front end. A first argument of licensemanager
 * leads to ProductSNFrame when the second argument is 99, and to ClientEditor otherwise. In the
 * remaining case a hidden mainFrame2 is built from pre and msg. processData is a second entry that
 * fixes the file and operation for a license value before building that frame.
 */
package hid;

import javax.swing.UIManager;

public class _Main {

    //variables
    public static boolean isSNumberManager = false;
    public static String coreVersion = "v5.1";
    public static String coreUpdated = "20140401";

    // globales
    public _Main mainref = this;
    public static String argFilename = "";
    public static int argOperation = 0;
    public static boolean isLicenseManager = false;
    public static String licenseStr = "";
    public static int pre = 0;
    public static int msg = 0;

    /**
     * Any exception is printed and ends main with nothing launched, such as the
     * NumberFormatException from a non-numeric second, third or fourth argument. Fields parsed
     * before the failure keep their values.
     */
    public static void main(String[] args) {
        System.out.println("_startup");
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            if (args.length > 0) {
                argFilename = args[0].toString();
                if (argFilename.equals("licensemanager")) {
                    isLicenseManager = true;
                    System.out.println("_licensemanager_");
                }
                if (args.length > 1) {
                    argOperation = Integer.valueOf(args[1].toString());
                }
                if (args.length > 2) {
                    pre = Integer.valueOf(args[2].toString());
                }
                if (args.length > 3) {
                    msg = Integer.valueOf(args[3].toString());
                }
            } else {
                // With no arguments the operation is -1 and the filename stays empty.
                argOperation = -1;
            }
            System.out.println("_argFilename:|" + argFilename + "|_argOperation:|" + argOperation + "|");

            System.out.println("_isSNumberManager:|" + isSNumberManager + "|_isLicenseManager:|" + isLicenseManager + "|");

            if (isLicenseManager) {
                if (argOperation == 99) {
                    ProductSNFrame.main(null);
                } else {
                    ClientEditor.main(args);
                }
            } else {
                // isSNumberManager starts false, and nothing in this file changes it.
                if (isSNumberManager) {
                    argFilename = "data/txfact.tkx";
                    argOperation = 5;
                    System.out.println("_setProductSN");
                    ProductSNFrame.main(null);
                } else {
                    mainFrame2 frame = new mainFrame2(pre, msg);
                    frame.setLocationRelativeTo(null);
                    frame.setVisible(false);
                    System.out.println("_eom");
                }
            }

        } catch (Exception e) {
            System.out.println("Error0:" + e.getMessage());
        }
    }

    /**
     * Overwrites the shared argFilename, argOperation and licenseStr before the frame is created,
     * and reuses pre and msg from the command line.
     */
    public static void processData(String license) {
        System.out.println("_processData");
        argFilename = "data/txlnet.tkx";
        argOperation = 19;
        licenseStr = license;

        mainFrame2 frame = new mainFrame2(pre, msg);
        frame.setLocationRelativeTo(null);
        frame.setVisible(false);

        System.out.println("_eopd");
    }
}
