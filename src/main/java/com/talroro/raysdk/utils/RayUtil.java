/*
 * Converts second-based timestamps to text, pulls names and extensions out of paths, sorts files
 * into FileType groups by extension, picks local save paths and non-clashing names, formats
 * transfer speeds, appends encoded query strings and finds devices over UDP. Every method is
 * static, and the only static field any of them reads is scanAddress, which the discovery method
 * reads on each call. The path helpers feed one another: getFileNameFromPath supplies the name
 * that the save-path builders and checkZipName work on, and fileType picks the branch in
 * getLocalPathFromCloudPath. No call has to come first.
 */
package com.talroro.raysdk.utils;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.talroro.raysdk.constant.FileType;
import com.talroro.raysdk.entity.bean.GlobalCacheBean;
import com.talroro.raysdk.manager.RayConstant;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RayUtil {
    private static int ONE_DAY_SECOND = 24 * 60 * 60;
    /**
     * Where scanDevice sends its request; the broadcast address unless the app points it elsewhere.
     */
    public static String scanAddress = "255.255.255.255";

    /**
     * Takes seconds, not milliseconds, and scales them up first; for example 60 becomes 60000 ms,
     * shown in the device's default time zone.
     */
    public static String formatPhotoDateSecond(long time) {
        return timeFormat(time * RayConstant.ONE_SECOND_MILLS, "yyyy-MM-dd HH:mm");
    }

    public static String formatPhotoDateSearch(long time) {
        return timeFormat(time * RayConstant.ONE_SECOND_MILLS, "yyyy-MM-dd");
    }

    /**
     * Throws NumberFormatException when the text is not a whole number, since the exception from
     * Long.parseLong is not caught here.
     */
    public static String formatPhotoDateSecond(String time) {
        return formatPhotoDateSecond(Long.parseLong(time));
    }

    public static String formatPhotoDateSearch(String time) {
        return formatPhotoDateSearch(Long.parseLong(time));
    }

    public static long getCurrentTimeStamp() {
        return System.currentTimeMillis() / RayConstant.ONE_SECOND_MILLS;
    }

    private static String timeFormat(long timeMillis, String pattern) {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared across
        // threads; Locale.CHINA fixes the symbols, while the time zone stays the device default.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
        return format.format(new Date(timeMillis));
    }

    /**
     * Turns each escape made of a backslash, the letter u and four hex digits into the single char
     * with that code; any exception returns the text as replaced so far.
     */
    public static String unicodeToString(String str) {
        try {
            // 匹配 \u4E2D 类似这样的数据
            Pattern pattern = Pattern.compile("(\\\\u(\\p{XDigit}{4}))");
            Matcher matcher = pattern.matcher(str);
            while (matcher.find()) {
                // 把 \u4E2D 这样的数据取出 4E2D， Intger 会把16进制的数，转换成 10 进制
                char ch = (char) Integer.parseInt(matcher.group(2), 16);
                // \u4E2D 的替换成 中
                str = str.replace(matcher.group(1), ch + "");
            }
            return str;
        } catch (Exception e) {
            return str;
        }
    }

    /**
     * Returns the part after the last slash only if both the path and that part hold a dot:
     * 'dir/a.txt' gives 'a.txt', while 'a.txt', 'dir/' and 'd.x/abc' all give an empty string.
     */
    public static String getFileNameFromPath(String filePath) {
        if (TextUtils.isEmpty(filePath))
            return "";
        if (!filePath.contains("."))
            return "";
        if (!filePath.contains("/"))
            return "";
        String fileName = "";
        if (filePath.lastIndexOf("/") < filePath.length() - 1) {
            fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        }
        if (TextUtils.isEmpty(fileName))
            fileName = "";
        if (!fileName.contains("."))
            fileName = "";
        return fileName;
    }

    //文件后缀
    public static String getPrefixString(String filePath) {
        // Takes the text after the last dot anywhere in the path and upper-cases it, so
        // 'x/photo.jpg' gives 'JPG'; without a dot the result is empty.
        if (filePath.contains(".")) {
            return filePath.substring(filePath.lastIndexOf(".") + 1).toUpperCase();
        }
        return "";
    }


    // get file type by file name

    public static int fileType(String fileName) {
        if (fileName == null) {
            return FileType.TYPE_DO_NOT_KNOWN;
        }
        // Compares the lower-cased text after the last dot, so 'A.JPG' counts as a photo; a name
        // with no dot falls through to TYPE_OTHER.
        if (fileName.contains(".")) {
            String fileType = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
            String[] img = {"bmp", "jpg", "jpeg", "png", "tiff", "gif", "pcx", "tga", "exif", "fpx", "svg", "psd", "cdr", "pcd", "dxf", "ufo", "eps", "ai", "raw", "wmf", "webp"};
            for (int i = 0; i < img.length; i++) {
                if (img[i].equals(fileType))
                    return FileType.TYPE_PHOTO;
            }
            String[] document = {"txt", "doc", "docx", "xls", "xlsx", "pdf", "ppt", "pptx"};
            for (int i = 0; i < document.length; i++) {
                if (document[i].equals(fileType))
                    return FileType.TYPE_DOCUMENT;
            }
            // Video is checked before music, so 'asf', which sits in both lists, is classed as
            // video.
            String[] video = {"mp4", "avi", "mov", "wmv", "asf", "navi", "3gp", "mkv", "f4v", "rmvb", "webm"};
            for (int i = 0; i < video.length; i++) {
                if (video[i].equals(fileType))
                    return FileType.TYPE_VIDEO;
            }
            String[] music = {"mp3", "wma", "wav", "mod", "ra", "cd", "md", "asf", "aac", "vqf", "ape", "mid", "ogg", "m4a", "vqf", "flac", "aif", "aiff"};
            for (int i = 0; i < music.length; i++) {
                if (music[i].equals(fileType))
                    return FileType.TYPE_MUSIC;
            }
        }
        return FileType.TYPE_OTHER;
    }

    //get save file path from download
    public static String getLocalPathFromDownload(String cloudPath, String localPath, boolean isFromShare) {
        // When external storage is not mounted, an empty string comes back instead of a location.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return "";
        }
        String fileName;
        // Shared items get a 'share_' prefix: cloud path '/pics/a.jpg' with local '/sdcard/Dl'
        // gives '/sdcard/Dl/share_a.jpg'; a cloud path with no usable name leaves just 'share_'.
        if (isFromShare) {
            fileName = "share_" + getFileNameFromPath(cloudPath);
        } else {
            fileName = getFileNameFromPath(cloudPath);
        }
        return localPath + File.separator + fileName;
    }

    //get save file path from cloud file
    public static String getLocalPathFromCloudPath(String cloudPath, String localPath, boolean isFromShare) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return "";
        }
        int fileType = fileType(cloudPath);
        String relativePath = "";
        String fileName;
        if (isFromShare) {
            fileName = "share_" + getFileNameFromPath(cloudPath);
        } else {
            fileName = getFileNameFromPath(cloudPath);
        }
        // Every branch joins localPath and fileName the same way, so the detected type does not
        // change the returned path.
        if (fileType == FileType.TYPE_PHOTO) {
            relativePath = localPath + File.separator + fileName;
        } else if (fileType == FileType.TYPE_VIDEO) {
            relativePath = localPath + File.separator + fileName;
        } else if (fileType == FileType.TYPE_DOCUMENT) {
            relativePath = localPath + File.separator + fileName;
        } else if (fileType == FileType.TYPE_MUSIC) {
            relativePath = localPath + File.separator + fileName;
        } else if (fileType == FileType.TYPE_OTHER) {
            relativePath = localPath + File.separator + fileName;
        } else {
            relativePath = localPath + File.separator + fileName;
        }
        return relativePath;
    }

    /**
     * Works on the name only and returns a name without its directory; if the file is absent, or
     * the name lacks a '(n)' right before the extension, the name comes back unchanged.
     */
    public static String checkZipName(String filePath) {
        String fileName = getFileNameFromPath(filePath);
        boolean exist = new File(filePath).exists();
        //if not 1,format rule: name(n+1).zip
        if (exist) {
            //format
            int endIndex = fileName.lastIndexOf(".");
            if (endIndex > 0 && (endIndex + 1) < fileName.length()) {
                String fileNameTempLeft = fileName.substring(0, endIndex);
                String fileNameTempRight = fileName.substring(endIndex + 1, fileName.length());
                //there were do not have ()
                if (fileNameTempLeft.lastIndexOf("(") < 0 || fileNameTempLeft.lastIndexOf(")") < 0) {
                    return fileName;
                }
                //if not in the end
                if ((fileNameTempLeft.length() - 1) > fileNameTempLeft.lastIndexOf(")")) {
                    return fileName;
                }
                if ((fileNameTempLeft.lastIndexOf(")") - fileNameTempLeft.lastIndexOf("(")) <= 1) {
                    return fileName;
                }
                // Takes the text between the last parentheses: 'a(2).zip' gives 2 and becomes
                // 'a(3).zip'; a non-number such as 'a(x).zip' falls back to -1, so it becomes
                // 'a(0).zip'.
                String numCountString = fileNameTempLeft.substring(fileNameTempLeft.lastIndexOf("(") + 1, fileNameTempLeft.lastIndexOf(")"));
                int numCount = -1;
                try {
                    numCount = Integer.parseInt(numCountString);
                } catch (Exception e) {
                    numCount = -1;
                }
                String realName = fileNameTempLeft.substring(0, fileNameTempLeft.lastIndexOf("("));
                fileName = realName + "(" + (++numCount) + ")" + "." + fileNameTempRight;
            } else {
                return fileName;
            }
        } else {
            return fileName;
        }
        return fileName;
    }

    /**
     * Gives the file another name if file already exists, creating its parent directory if needed.
     *
     * @param filePath The file original name and path that needs to be renamed.
     * @return Renamed file name and path.
     */
    public static String createOrRenameFile(String filePath) {
        // Only the parent directory may be created; the returned path names a file that did not
        // exist when checked, and the file itself is not created here.
        File from = new File(filePath);
        String[] fileInfo = getFileInfo(from);
        String toPrefix = fileInfo[0];
        String toSuffix = fileInfo[1];
        return createOrRenameFile(from, toPrefix, toSuffix, 0).getAbsolutePath();
    }

    /**
     * Gives the file another name if file already exists, creating its parent directory if needed.
     *
     * @param from The file original name and path that needs to be renamed.
     * @param toPrefix The file new prefix name erc.
     * @param toSuffix The file suffix name.
     * @param index index.
     */
    private static File createOrRenameFile(File from, String toPrefix, String toSuffix, int index) {
        File directory = from.getParentFile();
        if (!directory.exists()) {
            if (directory.mkdirs()) {
                RayLog.v("Created directory " + directory.getAbsolutePath());
            }
        }
        File newFile;
        // Tries the plain name first, then name(1), name(2) and so on: with 'a.txt' and 'a(1).txt'
        // present, the result is 'a(2).txt'; each taken name adds one level of recursion.
        if (index > 0) {
            newFile = new File(directory, toPrefix + '(' + index + ')' + toSuffix);
        } else {
            newFile = new File(directory, toPrefix + toSuffix);
        }
        if (newFile.exists()) {
            index++;
            newFile = createOrRenameFile(from, toPrefix, toSuffix, index);
        }
        return newFile;
    }

    /**
     * Get file information, include prefix and suffix name.
     *
     * @param from The file original name and path.
     */
    private static String[] getFileInfo(File from) {
        String fileName = from.getName();
        // Splits at the last dot and keeps the dot in the suffix: 'a.tar.gz' gives 'a.tar' and
        // '.gz', while a name without a dot gives the whole name and an empty suffix.
        int index = fileName.lastIndexOf(".");
        String toPrefix = "";
        String toSuffix = "";
        if (index == -1) {
            toPrefix = fileName;
        } else {
            toPrefix = fileName.substring(0, index);
            toSuffix = fileName.substring(index, fileName.length());
        }
        return new String[]{toPrefix, toSuffix};
    }

    public static String getFilePrefixFromFileName(String fileName) {
        if (TextUtils.isEmpty(fileName))
            return "";
        if (!fileName.contains("."))
            return "";
        String filePrefix = "";
        // Strips the last extension: 'a.b.txt' gives 'a.b'; a trailing dot as in 'a.' or a lone
        // leading dot as in '.txt' gives an empty string.
        if (fileName.lastIndexOf(".") < fileName.length() - 1) {
            filePrefix = fileName.substring(0, fileName.lastIndexOf("."));
        }
        if (TextUtils.isEmpty(filePrefix))
            filePrefix = "";
        return filePrefix;
    }

    /**
     * caculate speed when update
     *
     * @param time ,double
     * @param currentLength ,long
     * @return formatted speed text
     */
    public static String uploadSpeed(long currentLength, double time) {
        DecimalFormat df = new DecimalFormat("######0.00");
        // Bytes divided by time, in whatever unit the caller passes time in: 3145728 bytes over 2
        // gives 1572864, which is above 1048576, so the text is '1.50MB/s'.
        double speed = currentLength / time;
        String s = df.format(speed) + "B/s";
        // Above 1048576 it shows MB/s, above 1024 KB/s. Lower values keep the raw figure in B/s.
        if (speed > 1024 * 1024) {            //M
            speed = speed / 1024 / 1024;
            s = df.format(speed) + "MB/s";
        } else if (speed > 1024) {    //K
            speed = speed / 1024;
            s = df.format(speed) + "KB/s";
        }
        // Compared against the bytes per unit of time, before any scaling.
        if (currentLength / time > 1024 * 1024 * 10) {
            RayLog.i("updataspeed," + currentLength + ", time:" + time + ", speed:" + s);
        }
        if (TextUtils.isEmpty(s))
            s = "";
        return s;
    }

    /**
     * Appends key=value pairs after a '?', joined by '&' in the map's iteration order; only values
     * pass through Uri.encode, and keys go in as given. A null or empty map returns the url
     * unchanged, with no '?'.
     */
    public static String controlParams(String url, Map<String, String> params) {
        if (params != null && params.size() > 0) {
            Set<Map.Entry<String, String>> entries = params.entrySet();
            Iterator<Map.Entry<String, String>> iterator = entries.iterator();
            StringBuilder stringBuilder = new StringBuilder(url);
            stringBuilder.append("?");
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                stringBuilder.append(entry.getKey())
                        .append("=")
                        .append(Uri.encode(entry.getValue()));
                if (iterator.hasNext()) {
                    stringBuilder.append("&");
                }
            }
            url = stringBuilder.toString();
            RayLog.httpI("请求:\n" + url);
        }
        return url;
    }

    /**
     * Sends one UDP request to scanAddress on port 12476 and collects each non-blank reply as a
     * trimmed string; returns an empty list if no first reply arrives within 3 seconds, and null
     * on any other I/O failure.
     */
    public static List<String> scanDevice(String action) {
        List<String> stringReturn = new ArrayList<>();
        RayLog.v("sendMultiBroadcast...");
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            InetAddress address = InetAddress.getByName(scanAddress);
            long stamp = System.currentTimeMillis() / RayConstant.ONE_SECOND_MILLS;
            // The key sent with the request is the MD5Util.getMD5String result over this stamp,
            // user id and fixed code, and the same stamp and uid go out beside it.
            String sendTag = String.format("stamp=%d&uid=%d&code=ray21201", stamp, GlobalCacheBean.getUserId());
            String key = MD5Util.getMD5String(sendTag);
            String message = String.format("APPRAYBOX version=personal stamp=%d&uid=%d&key=%s act=%s",
                    stamp, GlobalCacheBean.getUserId(), key, action);
            byte[] buf = message.getBytes();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, address, 12476);
            socket.send(packet);
            RayLog.v("receiver packet");
            byte[] rev = new byte[512];
            packet = new DatagramPacket(rev, rev.length);
            // The timeout is set after sending and applies to every later receive, so the loop
            // below also ends once 3 seconds pass without a packet.
            socket.setSoTimeout(3000);
            socket.receive(packet);
            // getData returns the whole 512-byte buffer; trim drops the zero bytes left after the
            // reply, because they are below the space char.
            String result = new String(packet.getData()).trim();
            RayLog.v("get data = " + result);
            stringReturn.add(result);

            byte[] rev2 = new byte[512];
            packet = new DatagramPacket(rev2, rev2.length);
            try {
                while (true) {
                    RayLog.v("receiver packet");
                    socket.receive(packet);
                    String result2 = new String(packet.getData()).trim();
                    if (result2 == null || result2.equals("")) {
                        break;
                    } else {
                        RayLog.v("get data = " + result2);
                        stringReturn.add(result2);
                        // A fresh zeroed buffer keeps a shorter reply from carrying bytes of the
                        // one before it, and setData also resets the packet length to 512 after
                        // the previous receive shrank it to that reply's size.
                        packet.setData(new byte[512]);
                    }
                }
            } catch (Exception e) {
                //no more packets
            }
            socket.close();
            LogUtils.i(stringReturn);
            return stringReturn;
        } catch (SocketTimeoutException e) {
            return new ArrayList<>();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing again after the explicit close has no further effect; this call covers the
            // exception paths.
            if (socket != null) socket.close();
        }
        return null;
    }
}
