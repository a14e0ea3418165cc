// Licence bean of the licence administrator (hid.ClientEditor).
package hid;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The license code and the component it is for. The setters fire property changes so that the
 * editor's bindings follow them.
 */
public class Client {

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private String license = "";
    private String componentString = "PREAT";
    private int componentCode = 0;

    /**
     * The editor's first client: no code yet, component PREAT.
     */
    public static Client createTestClient() {
        return new Client();
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        String old = this.license;
        this.license = license;
        changeSupport.firePropertyChange("license", old, license);
    }

    public String getComponentString() {
        return componentString;
    }

    public void setComponentString(String componentString) {
        String old = this.componentString;
        this.componentString = componentString;
        changeSupport.firePropertyChange("componentString", old, componentString);
    }

    public void setComponentCode(int componentCode) {
        int old = this.componentCode;
        this.componentCode = componentCode;
        changeSupport.firePropertyChange("componentCode", old, componentCode);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Shows the code and the component, then sends the code to the board through the license
     * path (operation 19), which checks it and reports the result.
     */
    public void showLicInfo() {
        System.out.println("_showLicInfo:|" + license + "|" + componentString + "|" + componentCode + "|");
        UICore.MsgBox("Código licencia: " + license + "\n" +
                      "Componente: " + componentString + "\n");
        _Main.processData(license);
    }
}
