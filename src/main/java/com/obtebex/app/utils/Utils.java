/*
 * Static helpers shared across the app. They convert dp to pixels, split strings, check emails
 * loosely, and format and parse dates with SimpleDateFormat. They also check location providers
 * and prompt the user, check and request runtime permissions using a set chosen by Android
 * version, and map error codes to a user-facing message. No method keeps state between calls, and
 * each date method builds a new formatter. checkPermissions and requestPermission use the same
 * permission sets for each API level, only listed in a different order.
 */
package com.obtebex.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;
import com.obtebex.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    public static String getLanguage(){
        return Locale.getDefault().getLanguage();
    }

    /**
     * Uses a new Random on each call and returns a value from 0 to 99 inclusive.
     */
    public static int getRandom(){
        Random r = new Random();
        return r.nextInt(100);
    }

    /**
     * Multiplies by the display density and adds 0.5 before truncating, which rounds to the
     * nearest pixel. For example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so the result is 5.
     */
    public static int getSizeDp(Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        int pixels = (int) (dp * scale + 0.5f);
        return pixels;
    }

    /**
     * Gives the same conversion as getSizeDp but as an unrounded float.
     */
    public static float getSizePx(Context context, int dp) {

        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());

        return px;
    }

    /**
     * Splits on a literal delimiter (not a regex) in two passes: the first counts pieces to size
     * the array, and the second fills it. Empty pieces between adjacent delimiters are kept. For
     * example, "a,,b" with "," becomes "a,,b," and yields ["a", "", "b"]. An empty input becomes
     * "," and yields one empty string.
     */
    public static String[] split(String input, String delimeter) {

        // check for null input and throw new IllegalArgumentException.
        if (input == null) {
            throw new IllegalArgumentException("Input string cannot be null.");
        }

        // check for delimeter being null or empty string and throw new IllegalArgumentException.
        if (delimeter == null || delimeter.length() <= 0) {
            throw new IllegalArgumentException("Delimeter cannot be null or empty.");
        }

        // check if input starts with delimeter, if yes then skip it for processing
        if (input.startsWith(delimeter)) {
            // Only one leading delimiter is dropped, so ",,a" becomes ",a," and yields ["", "a"].
            input = input.substring(delimeter.length());
        }

        // If doesn't end with delimeter then append delimeter.
        if (!input.endsWith(delimeter)) {
            // The trailing delimiter ensures the last piece is closed, so each piece ends at a
            // delimiter found by indexOf.
            input += delimeter;
        }

        // now separate string into array of substring using simple indexOf of and substring methods.
        int wordCount = 0;
        int i = 0;
        int j = 0;

        // count words
        while ((j = input.indexOf(delimeter, j)) != -1) {
            wordCount++;
            j = j + delimeter.length();
        }

        String[] resultList = new String[wordCount];
        int index = 0;
        j = 0;
        // populate result array with substrings
        while ((i = input.indexOf(delimeter, j)) != -1) {
            resultList[index++] = input.substring(j, i);
            j = i + delimeter.length();
        }

        return (resultList);
    }

    /**
     * Matches any text with at least one character on each side of an "@". Because the groups are
     * greedy, "a@b@c" also matches. A null email throws NullPointerException from the matcher.
     */
    public static boolean IsValidEmail(String email) {

        String expression = "^(.+)@(.+)$";
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();

    }

    /**
     * Formats epoch milliseconds in the default time zone. The 'Z' in the pattern is printed as
     * literal text, not as a zone offset.
     */
    public static String parseBirthdate(long fecha) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        formatter.setLenient(false);

        return formatter.format(fecha);

    }

    public static String getDateToForm(long fecha){
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        formatter.setLenient(false);

        return formatter.format(fecha);
    }

    public static String getDateToEvent(long fecha){
        // MMM gives the month abbreviation in the device's default locale, so the output text
        // changes with the language setting.
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
        formatter.setLenient(false);

        return formatter.format(fecha);
    }


    /**
     * Returns 0 on any failure, including an invalid pattern, unparseable text or null input. A
     * result of 0 therefore cannot be told apart from the epoch itself.
     */
    public static long processDate(String fecha, String pattern){
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
            Date date = formatter.parse(fecha);
            return date.getTime();
        }catch (Exception e){
            return 0;
        }
    }

    /**
     * Two times count as the same day when they share year and day-of-year in the default time
     * zone, so 23:59 and 00:01 of the next day give false.
     */
    public static boolean sameDay(long dateOne, long dateTwo){
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(new Date(dateOne));
        cal2.setTime(new Date(dateTwo));
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Returns true when either the GPS or the network provider is enabled; an exception from
     * either check counts as disabled. When both are off, it shows a dialog whose OK button opens
     * the system location settings, and returns false at once without waiting for the user. The
     * caller must check again later, for example when the activity resumes.
     */
    public static boolean checkAndEnableLocation(final Activity activity){
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // getting GPS status
        boolean isGPSEnabled = false;
        try {

            isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch (Exception e){

        }

        // getting network status
        boolean isNetworkEnabled = false;
        try {
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }catch (Exception e){

        }



        if (!isGPSEnabled && !isNetworkEnabled) {


            MessageDialog.build()
                    .setTitle(R.string.GPS_enabled_title)
                    .setMessage(R.string.GPS_enabled_message)

                    .setOkButton(R.string.GPS_enabled_buttonOK, new OnDialogButtonClickListener<MessageDialog>() {
                        @Override
                        public boolean onClick(MessageDialog baseDialog, View v) {
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                            return false;
                        }
                    })
                    .setCancelButton(R.string.GPS_enabled_buttonCANCEL).show();



        } else {
            return true;

        }

        return false;
    }


    /**
     * Stops at the first missing permission and returns false. On Android 13 and later it checks
     * media images, camera, fine location, nearby Wi-Fi and notifications. On earlier versions it
     * checks external storage write and read, camera and fine location.
     */
    public static boolean checkPermissions(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int readGallery = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES);
            if (readGallery != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            int camera = ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
            if (camera != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            int location = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (location != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            int wifi = ActivityCompat.checkSelfPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES);
            if (wifi != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            int notification = ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
            if (notification != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        } else {
            int writeExternalStorage = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writeExternalStorage != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            int readExternalStorage = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (readExternalStorage != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            int camera = ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
            if (camera != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            int location = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (location != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }


    /**
     * Requests the whole permission set for the running API level with request code 101, but only
     * if at least one of them is missing. The result arrives in the activity's
     * onRequestPermissionsResult under that code.
     */
    public static void requestPermission(Activity act, Context context) {
        String[] PERMISSIONS = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] newPermissions = {
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.POST_NOTIFICATIONS,
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.NEARBY_WIFI_DEVICES
            };
            PERMISSIONS = newPermissions;

            if (!hasPermissions(context, PERMISSIONS)) {
                ActivityCompat.requestPermissions(act, PERMISSIONS, 101);
            }
        } else {
            String[] oldPermissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };

            PERMISSIONS = oldPermissions;

            if (!hasPermissions(context, PERMISSIONS)) {
                ActivityCompat.requestPermissions(act, PERMISSIONS, 101);
            }
        }
    }

    /**
     * Returns true when context or permissions is null, because the loop is skipped. Otherwise it
     * returns false as soon as one permission is not granted.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The codes "1000" and "-1000" map to the localized connection-error string. Any other code
     * returns the "name" entry of data, which is null if that key is absent. A null error throws
     * NullPointerException.
     */
    public static String handleNewError(String error, Map<String, String> data, Activity activity){
        String errorRet = "";
        if(error.equals("1000") || error.equals("-1000")){
            errorRet = activity.getString(R.string.error_conexion);
        }else{
            errorRet = data.get("name");
        }
        return errorRet;
    }
}
