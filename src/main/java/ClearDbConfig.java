/**
 * Writes FALSE to the flag key of section START MANAGER in manager/config/eg_services.ini under
 * the install directory and saves it, all in the constructor; failures are only printed.
 */
public class ClearDbConfig {
    private com.eg.IniFile dbFile = null;
    public ClearDbConfig() {
        try {
            dbFile = new com.eg.IniFile(com.eg.EgInstallInfo.getInstallDir()+"/manager/config/eg_services.ini",true);
            dbFile.setValue("START MANAGER", "flag", "FALSE");
            dbFile.saveFile();
            dbFile = null;
        }catch (Exception e) {
            System.out.println("Error while updating the restart flag in eg_services.ini "+e);
        }
    }

    public static void main(String[] args) {
        new ClearDbConfig();
    }
}
