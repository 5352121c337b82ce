/*
 * Exports the device tables and the screen size as JSON array files, and later rebuilds the
 * database from such files. The creat* methods read every row through ORMLite DAOs and write one
 * file per table under Settings.SHARED_PATH. The parse and get methods read the same file names
 * from a SharedData folder under Settings.CACHE_PATH. resetDB combines those readers, copies each
 * device's icon and IR data folder into place, and writes the rows back. All instances share one
 * static DatabaseHelper, which the first constructor obtains and closeDataBaseHelper gives back.
 */
package com.norvidor.zigsun.common;

import android.content.Context;

import com.norvidor.zigsun.ZigsunApplication;
import com.norvidor.zigsun.db.dao.ButtonTableDao;
import com.norvidor.zigsun.db.dao.DatabaseHelper;
import com.norvidor.zigsun.db.dao.IRDeviceDao;
import com.norvidor.zigsun.db.dao.ManageDeviceDao;
import com.norvidor.zigsun.db.data.ButtonTable;
import com.norvidor.zigsun.db.data.IRDevice;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.udpcommunication.Other;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonAndDBUnit {

    /**
     * Shared by all instances and set only while null, so the helper is obtained once per
     * open/close cycle and a single releaseHelper call balances it.
     */
    private static DatabaseHelper mDatabaseHelper;


    private Context mContext;

    /**
     * JSON keys used by both the writing and the reading methods, spelled as they stand; if a key
     * differs between the two sides, getString on the read side throws JSONException for the
     * missing key.
     */
    private static final String CodeFileName = "CodeFileName";
    private static final String DeviceName = "DeviceName";
    private static final String ControlPassword = "ControlPassword";
    private static final String DeviceType = "DeviceType";
    private static final String Mac = "Mac";
    private static final String Lock = "Lock";
    private static final String RemoteIP = "RemoteIP";
    private static final String RemotePort = "RemotePort";
    private static final String NewDevice = "NewDevice";
    private static final String SubDeviceName = "SubDeviceName";
    private static final String SubDeviceICOName = "SubDeviceICOName";
    private static final String SubDeviceID = "SubDeviceID";
    private static final String SubDeviceType = "SubDeviceType";
    private static final String KeyTpte = "KeyTpte";
    private static final String KeyIndex = "KeyIndex";
    private static final String KeySubIndex = "KeySubIndex";
    private static final String KeyName = "KeyName";

    private static final String KeyMode = "KeyMode";
    private static final String KeyPosX = "KeyPosX";
    private static final String KeyPosY = "KeyPosY";
    private static final String KeyHeight = "KeyHeight";
    private static final String KeyOrder = "KeyOrder";
    private static final String KeyWidth = "KeyWidth";
    private static final String SpaceTime = "SpaceTime";

    /**
     * Keys of the phone_dpi file, which holds the screen size the button positions were saved at.
     */
    private static final String WINDOW_H = "window_h";
    private static final String WINDOW_W = "window_w";

    /**
     * Relative folders under Settings.CACHE_PATH; each begins and ends with a separator, so a file
     * or MAC name can be appended directly, e.g. CACHE_PATH + "/SharedData/IrData/" + MAC.
     */
    private static final String SHARE_FILE_NAME = File.separator + "SharedData" + File.separator;
    private static final String IR_DATA_NAME = File.separator + "SharedData" + File.separator
            + "IrData" + File.separator;
    private static final String DEVICE_ICO_NAME = File.separator + "SharedData" + File.separator
            + "DeviceIco" + File.separator;

    public JsonAndDBUnit(Context context) {
        this.mContext = context;
        // Only the first instance, or the first after closeDataBaseHelper, gets a helper; later
        // instances reuse the static one even when built with another Context.
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager
                    .getHelper(mContext, DatabaseHelper.class);
        }
    }

    public static void closeDataBaseHelper() {
        if (mDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            // Nulling the field after release makes the next constructor obtain a fresh helper
            // instead of reusing a released one.
            mDatabaseHelper = null;
        }
    }

    /**
     * Each writer catches its own SQLException, so a failing table skips only its own file while
     * the other files are still written.
     */
    public void creatAllJsonFile() {
        creatPhoneDPI();
        creatDeviceJson();
        creatIRButtonJson();
        creatIRDeviceJson();
    }

    public void creatPhoneDPI() {
        JsonArray jsonArray = new JsonArray();
        JsonObject jsonObject = new JsonObject();
        // Stored as JSON numbers because addProperty receives ints, e.g.
        // [{"window_h":1920,"window_w":1080}]; resetDB reads them back with getInt.
        jsonObject.addProperty(WINDOW_H, Settings.P_HEIGHT);
        jsonObject.addProperty(WINDOW_W, Settings.P_WIDTH);
        jsonArray.add(jsonObject);
        String joson = jsonArray.toString();
        FileUtils.saveStringToFile(joson, Settings.SHARED_PATH + File.separator + "phone_dpi");
    }

    public String creatDeviceJson() {
        ManageDeviceDao manageDeviceDao;
        try {
            manageDeviceDao = new ManageDeviceDao(mDatabaseHelper);
            List<ManageDevice> data = new ArrayList<ManageDevice>();
            data.addAll(manageDeviceDao.queryForAll());
            JsonArray jsonArray = new JsonArray();
            if (!data.isEmpty()) {
                for (ManageDevice manageDevice : data) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty(DeviceName, manageDevice.getDeviceName());
                    // The password passes through Other.Hexbackrow before it is written;
                    // parseDeviceListJoson applies the same call to the value it reads.
                    jsonObject.addProperty(ControlPassword, Other.Hexbackrow(manageDevice.getDevicePassword()));
                    // Numbers are written as strings via String.valueOf; every reader uses
                    // getString and then parses the text.
                    jsonObject.addProperty(DeviceType, String.valueOf(manageDevice.getDeviceType()));
                    jsonObject.addProperty(Mac, manageDevice.getDeviceMac());
                    jsonObject.addProperty(Lock, manageDevice.getDeviceLock());
                    // A null server IP is written as "", so it reads back as "" and not as null.
                    jsonObject.addProperty(RemoteIP, manageDevice.getServerIp() == null ? "" : manageDevice.getServerIp());
                    jsonObject.addProperty(RemotePort, String.valueOf(manageDevice.getServerPort()));
                    // Written as "1" or "0"; the reader treats only "1" as true.
                    jsonObject.addProperty(NewDevice, manageDevice.isNews() ? "1" : "0");
                    jsonArray.add(jsonObject);
                }
            }
            // An empty table still writes the file, holding "[]".
            String joson = jsonArray.toString();
            FileUtils.saveStringToFile(joson, Settings.SHARED_PATH + File.separator + "device_list");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String creatIRDeviceJson() {
        IRDeviceDao irDeviceDao;
        try {
            irDeviceDao = new IRDeviceDao(mDatabaseHelper);
            List<IRDevice> data = new ArrayList<IRDevice>();
            data.addAll(irDeviceDao.queryForAll());
            JsonArray jsonArray = new JsonArray();
            if (!data.isEmpty()) {
                for (IRDevice irDevice : data) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty(Mac, irDevice.getMAC());
                    // Mac links each sub-device to its ManageDevice row; button rows link back the
                    // same way through SubDeviceID and Mac.
                    jsonObject.addProperty(SubDeviceID, String.valueOf(irDevice.getDeviceId()));
                    jsonObject.addProperty(SubDeviceName, irDevice.getNAME());
                    jsonObject.addProperty(SubDeviceICOName, irDevice.getPICTURE());
                    jsonObject.addProperty(SubDeviceType, String.valueOf(irDevice.getTYPE()));
                    jsonArray.add(jsonObject);
                }
            }
            String joson = jsonArray.toString();
            FileUtils.saveStringToFile(joson, Settings.SHARED_PATH + File.separator + "ir_sub_device_list");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String creatIRButtonJson() {
        ButtonTableDao buttonTableDao;
        try {
            buttonTableDao = new ButtonTableDao(mDatabaseHelper);
            List<ButtonTable> data = new ArrayList<ButtonTable>();
            data.addAll(buttonTableDao.queryForAll());
            JsonArray jsonArray = new JsonArray();
            if (!data.isEmpty()) {
                for (ButtonTable buttonTable : data) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty(SubDeviceID, String.valueOf(buttonTable.getParentID()));
                    jsonObject.addProperty(Mac, buttonTable.getMac());
                    jsonObject.addProperty(KeyIndex, String.valueOf(buttonTable.getINDEX()));
                    // Null key names and null code file names become "", and they read back as "",
                    // so null does not survive a round trip.
                    jsonObject.addProperty(KeyName, buttonTable.getKEY_NAM() == null ? "" : buttonTable.getKEY_NAM());
                    jsonObject.addProperty(CodeFileName, buttonTable.getCODE() == null ? "" : buttonTable.getCODE());
                    jsonObject.addProperty(KeyMode, String.valueOf(buttonTable.getMode()));
                    // Positions and sizes are floats written as text, e.g. 12.5 becomes "12.5",
                    // and getIRButtomListJoson parses them with Float.parseFloat.
                    jsonObject.addProperty(KeyPosX, String.valueOf(buttonTable.getPos_x()));
                    jsonObject.addProperty(KeyPosY, String.valueOf(buttonTable.getPos_y()));
                    jsonObject.addProperty(KeyWidth, String.valueOf(buttonTable.getWidth()));
                    jsonObject.addProperty(KeyHeight, String.valueOf(buttonTable.getHeight()));
                    jsonObject.addProperty(KeyTpte, String.valueOf(buttonTable.getKeytype()));
                    jsonObject.addProperty(KeyOrder, String.valueOf(buttonTable.getOrder()));
                    // A null custom index is written as ""; any other value is written in the text
                    // form String.valueOf gives it.
                    jsonObject.addProperty(
                            KeySubIndex,
                            String.valueOf(buttonTable.getCustomIndex() == null ? ""
                                    : buttonTable.getCustomIndex()));
                    jsonObject.addProperty(SpaceTime, String.valueOf(buttonTable.getSpaceTime()));
                    jsonArray.add(jsonObject);
                }
            }
            String joson = jsonArray.toString();
            FileUtils.saveStringToFile(joson, Settings.SHARED_PATH + File.separator + "ir_sub_device_keyvalue_list");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * An unreadable file (null content) gives an empty list. A JSONException, such as a missing
     * key, stops the loop and keeps the devices parsed before it. A non-numeric DeviceType or
     * RemotePort throws NumberFormatException, which this catch does not handle.
     */
    public List<ManageDevice> parseDeviceListJoson() {
        List<ManageDevice> data = new ArrayList<ManageDevice>();
        String joson = FileUtils.getStringByFile(Settings.CACHE_PATH + SHARE_FILE_NAME
                + "device_list");
        try {
            if (joson != null) {
                JSONArray jsonArray = new JSONArray(joson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    ManageDevice manageDevice = new ManageDevice();
                    manageDevice.setDeviceName(jsonObject.getString(DeviceName));
                    manageDevice.setDevicePassword(Other.Hexbackrow(jsonObject.getString(ControlPassword)));
                    manageDevice.setDeviceType(Integer.parseInt(jsonObject.getString(DeviceType)));
                    manageDevice.setDeviceMac(jsonObject.getString(Mac));
                    manageDevice.setDeviceLock(jsonObject.getString(Lock));
                    manageDevice.setServerIp(jsonObject.getString(RemoteIP));
                    manageDevice.setServerPort(Integer.parseInt(jsonObject.getString(RemotePort)));
                    manageDevice.setNews(jsonObject.getString(NewDevice).equals("1"));
                    // The icon name is not stored in the file; it is derived from the MAC, e.g.
                    // "AABBCC" gives "AABBCC.png", and resetDB copies that file from the cache
                    // icon folder.
                    manageDevice.setDeviceIcon(jsonObject.getString(Mac) + ".png");
                    data.add(manageDevice);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Follows the same reading rules as parseDeviceListJoson: a null file gives an empty list, a
     * JSONException keeps the earlier entries, and a non-numeric SubDeviceID or SubDeviceType
     * escapes as NumberFormatException.
     */
    public List<IRDevice> getIRDeviceListJoson() {
        List<IRDevice> data = new ArrayList<IRDevice>();
        String joson = FileUtils.getStringByFile(Settings.CACHE_PATH + SHARE_FILE_NAME
                + "ir_sub_device_list");
        try {
            if (joson != null) {
                JSONArray jsonArray = new JSONArray(joson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    IRDevice irDevice = new IRDevice();
                    irDevice.setMAC(jsonObject.getString(Mac));
                    irDevice.setDeviceId(Integer.parseInt(jsonObject.getString(SubDeviceID)));
                    irDevice.setNAME(jsonObject.getString(SubDeviceName));
                    irDevice.setPICTURE(jsonObject.getString(SubDeviceICOName));
                    irDevice.setTYPE(Integer.parseInt(jsonObject.getString(SubDeviceType)));
                    data.add(irDevice);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Returns the positions as they were saved; resetDB scales them to this screen afterwards.
     */
    public List<ButtonTable> getIRButtomListJoson() {
        List<ButtonTable> data = new ArrayList<ButtonTable>();
        String joson = FileUtils.getStringByFile(Settings.CACHE_PATH + SHARE_FILE_NAME
                + "ir_sub_device_keyvalue_list");
        try {
            if (joson != null) {
                JSONArray jsonArray = new JSONArray(joson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    ButtonTable irButton = new ButtonTable();
                    irButton.setINDEX(Integer.parseInt(jsonObject.getString(KeyIndex)));
                    irButton.setKEY_NAM(jsonObject.getString(KeyName));
                    irButton.setMac(jsonObject.getString(Mac));
                    irButton.setParentID(Integer.parseInt(jsonObject.getString(SubDeviceID)));
                    irButton.setCODE(jsonObject.getString(CodeFileName));
                    irButton.setMode(Integer.parseInt(jsonObject.getString(KeyMode)));

                    irButton.setPos_x(Float.parseFloat(jsonObject.getString(KeyPosX)));
                    irButton.setPos_y(Float.parseFloat(jsonObject.getString(KeyPosY)));
                    irButton.setWidth(Float.parseFloat(jsonObject.getString(KeyWidth)));
                    irButton.setHeight(Float.parseFloat(jsonObject.getString(KeyHeight)));
                    irButton.setKeytype(Integer.parseInt(jsonObject.getString(KeyTpte)));
                    irButton.setOrder(Integer.parseInt(jsonObject.getString(KeyOrder)));
                    // Reads back "" wherever the writer stored a null custom index.
                    irButton.setCustomIndex(jsonObject.getString(KeySubIndex));
                    irButton.setSpaceTime(jsonObject.getString(SpaceTime));
                    data.add(irButton);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Clears saved per-MAC positions first, then restores devices, sub-devices and buttons. If
     * phone_dpi is missing or cannot be read, savedWidth and savedHeight stay this screen's size and
     * the button positions are kept as saved.
     */
    public void resetDB() {
        SharedPreferencesUnit.clearPosition();
        int savedWidth = Settings.P_WIDTH;
        int savedHeight = Settings.P_HEIGHT;

        String joson;
        try {
            joson = FileUtils.getStringByFile(Settings.CACHE_PATH + SHARE_FILE_NAME
                    + File.separator + "phone_dpi");
            // A null file gives an empty array, so the loop never runs and this screen's size
            // stays. With several entries, the last one wins. If a key is missing, values read
            // before it remain, e.g. savedHeight is set while savedWidth keeps this screen's
            // width.
            JSONArray jsonArray = joson == null ? new JSONArray() : new JSONArray(joson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                savedHeight = jsonObject.getInt(WINDOW_H);
                savedWidth = jsonObject.getInt(WINDOW_W);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            ManageDeviceDao manageDeviceDao = new ManageDeviceDao(mDatabaseHelper);
            IRDeviceDao irDeviceDao = new IRDeviceDao(mDatabaseHelper);
            ButtonTableDao irButtonDao = new ButtonTableDao(mDatabaseHelper);
            for (ManageDevice manageDevice : parseDeviceListJoson()) {
                // A device is skipped unless all four paths built from its MAC and icon name
                // resolve to a strict child of their base folder. For example, a MAC of "../x"
                // resolves outside IR_DATA_PATH and an empty MAC resolves to the base itself, so
                // both are skipped before any row or file is touched.
                if (!isInsideFolder(Settings.IR_DATA_PATH + File.separator,
                        Settings.IR_DATA_PATH + File.separator + manageDevice.getDeviceMac())
                        || !isInsideFolder(Settings.CACHE_PATH + IR_DATA_NAME,
                        Settings.CACHE_PATH + IR_DATA_NAME + manageDevice.getDeviceMac())
                        || !isInsideFolder(Settings.DEVICE_ICON_PATH + File.separator,
                        Settings.DEVICE_ICON_PATH + File.separator + manageDevice.getDeviceIcon())
                        || !isInsideFolder(Settings.CACHE_PATH + DEVICE_ICO_NAME,
                        Settings.CACHE_PATH + DEVICE_ICO_NAME + manageDevice.getDeviceIcon())) {
                    continue;
                }
                // An existing row with this MAC is removed first. For IR devices, its sub-device
                // rows, IR data folder and icon are removed too, so the copies below replace the
                // old data rather than merge with it.
                if (manageDeviceDao.idExists(manageDevice.getDeviceMac())) {
                    manageDeviceDao.deleteById(manageDevice.getDeviceMac());
                    // device type 10000 is the IR device
                    if (manageDevice.getDeviceType() == 10000) {
                        irDeviceDao.deleteDeviceByIRMac(manageDevice.getDeviceMac());
                        FileUtils.deleteFile(new File(Settings.IR_DATA_PATH + File.separator
                                + manageDevice.getDeviceMac()));
                        new File(Settings.DEVICE_ICON_PATH + File.separator
                                + manageDevice.getDeviceIcon()).delete();
                    }
                }
                if (manageDevice.getDeviceType() == 10000) {
                    // Only IR devices get an IR data folder copied from the cache; every device
                    // gets its icon copied below.
                    FileUtils.copyFileFolder((Settings.CACHE_PATH + IR_DATA_NAME)
                                    + manageDevice.getDeviceMac(),
                            Settings.IR_DATA_PATH + File.separator + manageDevice.getDeviceMac());
                }

                String srcPath = Settings.CACHE_PATH + DEVICE_ICO_NAME
                        + manageDevice.getDeviceIcon();
                String desPath = Settings.DEVICE_ICON_PATH + File.separator
                        + manageDevice.getDeviceIcon();
                File srcFile = new File(srcPath);
                File desFile = new File(desPath);

                FileUtils.copyFile(srcFile, desFile);

                // Writes the device from the file as a row keyed by its MAC, which replaces the
                // row deleted above.
                manageDeviceDao.createOrUpdate(manageDevice);

            }

            // Sub-devices and buttons come straight from their files, with no folder check and no
            // link to the device loop above, so entries whose device was skipped are still
            // written.
            for (IRDevice irDevice : getIRDeviceListJoson()) {
                irDeviceDao.createOrUpdate(irDevice);
            }
            // scale button positions from the saved screen size to this screen
            for (ButtonTable buttomTable : getIRButtomListJoson()) {
                // E.g. a button saved at pos_x 100 on a 720-wide screen and restored on a
                // 1080-wide one becomes 100 * (1080 / 720) = 150. The float cast keeps the ratio
                // from truncating to 1 through integer division.
                float pos_x = buttomTable.getPos_x() * ((float) Settings.P_WIDTH / savedWidth);
                float pos_y = buttomTable.getPos_y() * ((float) Settings.P_HEIGHT / savedHeight);
                buttomTable.setPos_x(pos_x);
                buttomTable.setPos_y(pos_y);
                irButtonDao.createOrUpdate(buttomTable);
            }
        } catch (SQLException e) {
            // One SQLException ends the whole restore; rows and files written before it remain.
            e.printStackTrace();
        }
    }

    /**
     * True only when path, after getCanonicalPath resolves "." and "..", lies strictly below base.
     * The separator is appended so that a sibling does not match: "/data/irx/a" does not start
     * with "/data/ir/". The length test rejects a path equal to base, and an IOException counts as
     * outside.
     */
    private static boolean isInsideFolder(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            String childPath = new File(path).getCanonicalPath();
            return childPath.startsWith(basePath) && childPath.length() > basePath.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Refills the shared ZigsunApplication.allDeviceList in place, so code holding that same list
     * sees the new rows. The list is cleared before the query runs, so an SQLException leaves it
     * empty.
     */
    public void restDeviceList() {
        try {
            ManageDeviceDao manageDeviceDao = new ManageDeviceDao(mDatabaseHelper);
            List<ManageDevice> targetList = ZigsunApplication.allDeviceList;
            targetList.clear();
            targetList.addAll(manageDeviceDao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
