package app;

// Datos de la aplicación instalada: nombre, versión y dirección del aviso de actualización
// (clave UpdateURL de NexoMSGH.config).

import Main.Device;
import Main.DeviceWebInterface;

import hid._Main;

public class App {

    private String updateURL = null;

    public App() {
        try {
            Device.getProperties();
            updateURL = Device.configProps.getProperty("UpdateURL");
        } catch (Exception ex) {
            System.out.println("#Error(App):|" + ex.getMessage() + "|");
        }
    }

    public String getName() {
        return DeviceWebInterface.AppInfo.appName;
    }

    public String getVersion() {
        return _Main.coreVersion;
    }

    public String getUpdated() {
        return _Main.coreUpdated;
    }

    public String getUpdateURL() {
        return updateURL;
    }
}
