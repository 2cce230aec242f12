/*
 * Copies bundled asset files listed in ty_copylist.txt into a folder under the app's private files
 * directory, and skips the copy when the asset version saved in shared preferences matches the one
 * in conversation.json. getModelPath builds the target folder from a static folder name, so
 * setTargetDataDir must run before copying to have any effect. Copying recurses through
 * AssetManager listings, treats empty listings as files and stops at the first failure. The class
 * also holds small helpers for converting 16-bit audio samples, estimating voice volume, mapping
 * dialog states to labels and clamping values.
 */
package com.alibaba.ty.conv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ConvUtils {
    private static final String TAG = "ConvUtils";
    /**
     * Folder name relative to the app files directory, read by every getModelPath call and
     * replaced by setTargetDataDir; the local variables of the same name in the methods below
     * shadow it and hold the full path.
     */
    private static String targetDataDir = "conv_my";

    /**
     * Reads all of conversation.json from the assets and returns its "assets_version" string; a
     * missing file, bad JSON or missing key is caught and gives null.
     */
    private static String getAssetsVersion(Context context) {
        try {
            InputStream open = context.getAssets().open("conversation.json");
            byte[]              buffer = new byte[4096];
            StringBuffer        textSB = new StringBuffer();
            int                 flen;
            while ((flen = open.read(buffer)) > 0) {
                    textSB.append(new String(buffer, 0, flen, "utf-8"));
            }
            open.close();
            String jsonString = textSB.toString();
            Log.i(TAG, "read conversation.json==>" + jsonString);
            JSONObject jsonObject = new JSONObject(jsonString);
            String assetVersion = jsonObject.getString("assets_version");
            Log.i(TAG, "assets version is " + assetVersion.toString());
            return assetVersion;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The version is written only after every listed item copied, so a failed copy leaves the old
     * saved version and the next call tries the whole list again; apply writes the preference
     * asynchronously.
     */
    public synchronized static boolean copyAssetsData(Context context) {
        boolean result = true;
        String targetDataDir = getModelPath(context);
        Log.i(TAG, "get model path: " + targetDataDir);
        // Creates the model folder first because top-level file items in the copy list are written
        // straight into it and file creation needs an existing parent.
        new File(targetDataDir).mkdirs();

        String assetsVersion = getAssetsVersion(context);

        AssetManager assetManager = context.getApplicationContext().getAssets();

        SharedPreferences prf = context.getSharedPreferences("AliSR",
                Context.MODE_PRIVATE);

        if (shouldUpdateAssetsData(prf, assetsVersion, context)) {
            List<String> copy_list = getCopyList(assetManager);
            if (copyList(assetManager,  copy_list, targetDataDir)) {
                prf.edit()
                        .putString("version", assetsVersion)
                        .apply();
                Log.d(TAG, "Copy assets files");
            } else {
                return false;
            }
        }

        return result;
    }

    /**
     * Copies the whole copy list into the given path every time, with no version check and no
     * preference update.
     */
    public synchronized static boolean copyAssetsToExplicitPath(Context context, String targetPath) {
        boolean result = true;
        AssetManager assetManager = context.getApplicationContext().getAssets();
        List<String> copy_list = getCopyList(assetManager);
        if (copyList(assetManager,  copy_list, targetPath)) {
            Log.d("CommonUtils", "Copy assets files");
        } else {
            return false;
        }

        return result;
    }



    /**
     * Copies one asset file or folder into the model folder at the same relative path; for a
     * single file the parent folders must already exist, since only folder items create
     * directories.
     */
    public synchronized static boolean setExternalAssetFile(final Context context, String relative_file_path) {
        String targetDataDir = getModelPath(context);

        AssetManager assetManager = context.getApplicationContext().getAssets();
        return copyFileOrDir(assetManager, relative_file_path, targetDataDir + "/" + relative_file_path);
    }

    /**
     * Reads the asset one byte at a time and decodes it with the platform default charset; returns
     * null when the asset cannot be opened or read.
     */
    public static String readContent(Context context, String path) {
        try (InputStream is = context.getAssets().open(path)) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            int n;
            while ((n = is.read()) != -1) {
                stream.write(n);
            }
            return stream.toString();
        } catch (Exception ex) {
            Log.e(TAG, "read asset file error , " + path + " , " + ex.toString());
        }
        return null;
    }

    /**
     * An update is forced when conversation.json is absent from the target folder; otherwise the
     * saved version, "default" when none was stored, is compared with the asset one, and a null
     * asset version never matches, so every call copies.
     */
    private static boolean shouldUpdateAssetsData(SharedPreferences prf, String assetsVersion, Context context) {
        // return true to update assets
        String targetDataDir = getModelPath(context);
        File vf = new File(targetDataDir + "/conversation.json");
        if (!vf.exists()) {
            return true;
        }

        String savedVersion = prf.getString("version", "default");
        if (!savedVersion.equals(assetsVersion)) {
            return true;
        }
        return false;
    }

    /**
     * Rejects only an empty name; the new name affects every later getModelPath call but not files
     * copied before.
     */
    public static boolean setTargetDataDir(String new_dir) {
        if (new_dir.length() == 0) {
            return false;
        }
        targetDataDir = new_dir;
        return true;
    }

    public static String getModelPath(Context context) {
        return context.getApplicationContext().getFilesDir().toString() + "/" + targetDataDir;
    }

    /**
     * Lines are kept untrimmed, so surrounding spaces become part of the asset path; a read error
     * is logged and the lines gathered so far are returned, and an empty list makes copyList
     * report success without copying anything.
     */
    public static List<String> getCopyList(AssetManager assetManager) {
        final String copy_list_path = "ty_copylist.txt";

        List<String> copy_list = new ArrayList<>();

        BufferedReader reader = null;

        try {
            Log.i(TAG, "ready to open ty_copylist.txt");
            InputStream inputStream = assetManager.open(copy_list_path);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);

            String line = null;
            // skip comment lines starting with '#' and blank lines
            while((line=reader.readLine())!=null){
                if (line.trim().startsWith("#") || line.trim().isEmpty())
                    continue;
                copy_list.add(line);
            }
        } catch (IOException e) {
            Log.e(TAG, "Abort reading copy list file", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Fail to close copy list file", e);
                }
            }
        }

        return copy_list;
    }

    /**
     * Each item is copied to the same relative path under to_dir; the loop stops at the first
     * failure, leaving earlier items in place.
     */
    public static boolean copyList(AssetManager assetManager, List<String> list, String to_dir) {
        boolean result = true;
        for (String item : list) {
            Log.d(TAG, "coping " + item);
            result = copyFileOrDir(assetManager, item, to_dir + "/" + item);
            if (!result)
                break;
        }

        return result;
    }

    /**
     * AssetManager.list returns an empty array for a plain file, and also for a path that does not
     * exist, so both go to copyAsset, where a missing path fails on open. A non-empty listing is a
     * folder: it is created if needed and its entries are copied depth-first.
     */
    private static boolean copyFileOrDir(AssetManager assetManager, String from_item, String to_item) {
        try {
            String assets[] = assetManager.list(from_item);
            if (assets.length == 0) {
                return copyAsset(assetManager, from_item, to_item);
            } else {
                File subdir = new File(to_item);
                if (!subdir.exists()) {
                    Log.d(TAG, "create folder " + to_item);
                    subdir.mkdirs();
                }

                boolean result = true;
                for (int i = 0; i < assets.length; ++i) {
                    if (assets[i].equals("") || assets[i] == null)
                        continue;
                    result = copyFileOrDir(assetManager, from_item + "/" + assets[i], to_item + "/" + assets[i]);
                    if (!result) // cancel now
                        break;
                }

                return result;
            }
        } catch (Exception e) {
            Log.e(TAG, "Abort copying asset files", e);
            return false;
        }
    }

    public static boolean copyAsset(Context context, String asset_path, String to_item) {
        return copyAsset(context.getApplicationContext().getAssets(), asset_path, to_item);
    }

    /**
     * A leading slash is removed because asset paths are relative to the assets root, e.g.
     * "/model/a.bin" opens "model/a.bin".
     */
    private static boolean copyAsset(AssetManager assetManager, String asset_path, String to_item) {
        boolean result = true;
        if (asset_path.length() > 0 && asset_path.charAt(0) == '/')
            asset_path = asset_path.substring(1);

        InputStream in = null;
        OutputStream out = null;

        try {
            Log.i(TAG, "copying asset files from ["
                    + asset_path + "] to [" + to_item + "]");
            in = assetManager.open(asset_path);

            File to = new File(to_item);
            // FileOutputStream truncates an existing file, so a second copy overwrites the old
            // content instead of appending to it.
            to.createNewFile();
            out = new FileOutputStream(to_item);
            copyFile(in, out);
            out.flush();
        } catch (Exception e) {
            Log.e(TAG, "Abort copying asset files from ["
                    + asset_path + "] to ["
                    + to_item + "]", e);

            result = false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "" + e);
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
            }
        }

        return result;
    }

    private static void copyFile(InputStream in, OutputStream out)
            throws IOException {
        final int SIZE = 1024;
        byte[] buffer = new byte[SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Packs each 16-bit sample as little-endian bytes, low byte first; for example 0x1234 gives
     * 0x34, 0x12 and -1 gives 0xFF, 0xFF. Null or empty input returns null, not an empty array.
     */
    public static byte[] getBytes(short[] s) {
        if (s == null)
            return null;
        int len = s.length;
        if (len == 0)
            return null;

        byte[] toAppByte = new byte[len<<1];
        int c = 0;
        for (int i = 0; i < len; i++) {
            short s_in = s[i];
            toAppByte[c++] = (byte) (s_in & 0x00FF);
            toAppByte[c++] = (byte) ((s_in & 0xFF00) >> 8);
        }
        return toAppByte;
    }

    /**
     * Takes the peak absolute sample and divides it by 128 with the shift, capping the result at
     * 100; a peak of 6400 gives 50, and a full-scale peak of 32767 gives 255, which is capped to
     * 100.
     */
    public static int getVoiceVolume(short[] voice_buffer) {
        short audioMax = 0;
        for (short rawSample : voice_buffer) {
            short rawSample_abs = (short) Math.abs(rawSample);
            if (rawSample_abs > audioMax)
                audioMax = rawSample_abs;
        }

        audioMax >>= 7;
        return audioMax > 100 ? 100 : audioMax;
    }


    /**
     * Reads the bytes as little-endian 32-bit ints; trailing bytes that do not fill a whole int
     * are dropped, so 10 bytes give 2 ints.
     */
    public static int[] bytesToInts(final byte[] bs){
        IntBuffer intBuf =
                ByteBuffer.wrap(bs)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .asIntBuffer();
        int[] ints = new int[intBuf.remaining()];
        intBuf.get(ints);
        return ints;
    }

    /**
     * Returns the mean sample energy in decibels, 10*log10(sum of squares / frames); with every
     * sampled value 100 the mean is 10000 and the result is 40. No frames give NaN, which casts to
     * 0, and all-zero samples give negative infinity, which casts to Integer.MIN_VALUE.
     */
    public static int getVoiceVolume(byte[] voice_buffer, int nchannel) {
        long energy = 0;

        int[] data = bytesToInts(voice_buffer);
        int data_len = data.length / nchannel;

        for (int i = 0; i < data_len; i++) {
            int data_cur;
            if (nchannel != 1) {
                data_cur = data[i*nchannel + Math.min(5, nchannel - 1)];
            } else {
                data_cur = data[i*nchannel];
            }
            energy += (long) data_cur * data_cur;
        }
        Log.i(TAG, "energy=" + energy);
        int vol = (int) (10 * Math.log10(energy/(data_len*1.0)));

        return vol;
    }

    private static boolean isFile(String file_name) {
        return !file_name.endsWith("/");
    }

    /**
     * Debug mode is on only while a marker file with this name exists in the root of external
     * storage.
     */
    public static boolean shouldDebug() {
        String debug_flag = Environment.getExternalStorageDirectory().getPath() + "/AliSROpenDebugMode";
        File vf = new File(debug_flag);
        return vf.exists();
    }
    private static String[] getFileNames(Context context, String path) {
        try {
            return context.getAssets().list(path);
        } catch (IOException e) {
            Log.e(TAG, "getFileNames: list ", e);
        }

        return null;
    }


    // util functions
    public static String getDialogState(int dialog_state) {
        if (dialog_state == ConvConstants.DialogState.toInt(ConvConstants.DialogState.DIALOG_LISTENING)) {
            return "听";
        }
        else if (dialog_state == ConvConstants.DialogState.toInt(ConvConstants.DialogState.DIALOG_IDLE)) {
            return "空闲";
        }
        else if (dialog_state == ConvConstants.DialogState.toInt(ConvConstants.DialogState.DIALOG_THINKING)) {
            return "思考";
        }
        else if (dialog_state == ConvConstants.DialogState.toInt(ConvConstants.DialogState.DIALOG_RESPONDING)) {
            return "说";
        }
        else {
            return "";
        }
    }
    /**
     * Returns min below the range and max at or above it, e.g. clamp(5, 0, 3) is 3 and clamp(-1,
     * 0, 3) is 0; a NaN x fails the first test and returns max.
     */
    public static float clamp(float x, float min, float max)
    {
        return x<max? (x>min?x:min): max;
    }

    /**
     * Same rule as the float version; when min is greater than max, any x below max returns min.
     */
    public static int clamp(int x, int min, int max)
    {
        return x<max? (x>min?x:min): max;
    }

}
