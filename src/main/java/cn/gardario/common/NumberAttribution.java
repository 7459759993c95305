/*
 * Looks up the carrier and home region of an 11-digit mobile number. init parses a binary table
 * once into static lists: two lists of GBK region names, plus parallel lists of packed number
 * blocks and their 16-bit city codes. The public getters clean the number, pick a carrier by
 * matching its prefix against fixed regexes, and search the blocks for the six digits after the
 * leading 1. A matching block's city code is then split into indexes into the two name lists. All
 * state is static and shared; before init, or after read clears mFileExist, the region part is
 * empty.
 */
package cn.gardario.common;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberAttribution {
    /**
     * Names indexed by the top six bits of a city code; zero-length records still add an entry so
     * indexes stay aligned.
     */
    private static ArrayList mCity1 = new ArrayList();
    /**
     * Names indexed by the low ten bits of a city code.
     */
    private static ArrayList mCity2 = new ArrayList();
    /**
     * Packed key blocks; entry i and mCityCode entry i come from the same record.
     */
    private static ArrayList mNumberBytes = new ArrayList();
    private static ArrayList mCityCode = new ArrayList();
    private static final int TYPE_CITY1 = 1;
    private static final int TYPE_CITY2 = 2;
    private static final int TYPE_NUMBER = 3;

    private enum PhoneCarrier {
        CHINA_MOBILE, CHINA_UNICOM, CHINA_TELECOM, UNKNOWN
    }

    private static final String CHINA_MOBILE_CARRIER_REGEX = "(134|135|136|137|138|139|147|150|151|152|157|158|159|182|183|187|188)([0-9]{8})"; // 中国移动
    private static final String CHINA_UNICOM_CARRIER_REGEX = "(130|131|132|155|156|185|186)([0-9]{8})"; // 中国联通
    private static final String CHINA_TELECOM_CARRIER_REGEX = "(133|153|180|189)([0-9]{8})"; // 中国电信

    /**
     * Starts true and is reset to true by each init that gets past its guard; read clears it on an
     * unknown record type or a truncated number record, and getAttribution then returns "".
     */
    private static boolean mFileExist = true;

    /**
     * Loads the attribution data from the given binary stream.
     * 
     * @param inputStream
     */
    public static void init(InputStream inputStream) {
        // Once any city1 name is loaded, later calls return at once without closing the stream. A
        // table with no city1 records leaves the list empty, so the next init parses again and
        // appends.
        if (mCity1.size() > 0 || inputStream == null) {
            /* Already init before. */
            return;
        }
        try {
            mFileExist = true;
            read(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private static void read(InputStream inputStream) {
        if (inputStream == null) {
            return;
        }
        byte[] fileBuffer = null;
        try {
            // The whole stream is read into one buffer sized by available() and filled by a single
            // read() call.
            fileBuffer = new byte[inputStream.available()];
            inputStream.read(fileBuffer);
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null == fileBuffer) {
            mFileExist = false;
            return;
        }
        String string = "";
        byte[] buffer;
        byte[] numberBytes;
        byte[] cityCodeBytes;
        int index = 0;
        while (index < fileBuffer.length) {
            byte curByte = fileBuffer[index++];
            // Each record starts with a header byte: the top two bits give the type (1, 2 or 3; 0
            // stops parsing), and the low six bits give a name length or the top bits of a
            // number-block length. Example: 0x45 is 01 000101, a city1 name of 5 bytes.
            int type = ((curByte >> 6) & 0x03);
            if (TYPE_CITY1 == type) {
                int length = (curByte & 0x3F);
                if (0 != length) {
                    buffer = new byte[length];
                    // If the name would reach the last byte of the buffer, parsing stops and the
                    // lists keep what was loaded so far, with mFileExist unchanged.
                    if (index + length >= fileBuffer.length) {
                        return;
                    }
                    for (int i = 0; i < length; i++) {
                        buffer[i] = fileBuffer[index + i];
                    }
                    try {
                        string = new String(buffer, "GBK");
                    } catch (UnsupportedEncodingException e) {
                        string = "";
                    }
                    mCity1.add(string);
                } else {
                    mCity1.add("");
                }
                index += length;
            } else if (TYPE_CITY2 == type) {
                int length = (curByte & 0x3F);
                if (0 != length) {
                    buffer = new byte[length];
                    if (index + length >= fileBuffer.length) {
                        return;
                    }
                    for (int i = 0; i < length; i++) {
                        buffer[i] = fileBuffer[index + i];
                    }
                    try {
                        string = new String(buffer, "GBK");
                    } catch (UnsupportedEncodingException e) {
                        string = "";
                    }
                    mCity2.add(string);
                } else {
                    mCity2.add("");
                }
                index += length;
            } else if (TYPE_NUMBER == type) {
                if (index + 3 >= fileBuffer.length) {
                    mFileExist = false;
                    return;
                }
                // Number-block length is 30 bits: the header's low six bits followed by three
                // big-endian bytes. Example: header 0xC0 then 00 00 0A gives length 10.
                int length = ((curByte & 0x3F) << 24)
                        | ((fileBuffer[index + 0] & 0xFF) << 16)
                        | ((fileBuffer[index + 1] & 0xFF) << 8)
                        | (fileBuffer[index + 2] & 0xFF);
                index += 3;
                if (index + length >= fileBuffer.length) {
                    mFileExist = false;
                    return;
                }
                numberBytes = new byte[length];
                System.arraycopy(fileBuffer, index, numberBytes, 0, length);
                index += length;
                if (index + 2 > fileBuffer.length) {
                    mFileExist = false;
                    return;
                }
                cityCodeBytes = new byte[2];
                cityCodeBytes[0] = fileBuffer[index + 0];
                cityCodeBytes[1] = fileBuffer[index + 1];
                index += 2;
                // Big-endian 16-bit code following the block. Example: bytes 0x04 0x03 give 1027,
                // which getCitys splits into mCity1 index 1 and mCity2 index 3.
                int cityCode = ((cityCodeBytes[0] & 0xFF) << 8)
                        | (cityCodeBytes[1] & 0xFF);
                mNumberBytes.add(numberBytes);
                mCityCode.add(cityCode);
            } else {
                mFileExist = false;
                return;
            }
        }
    }

    /**
     * Get carrier and attribution of phone number.
     * 
     * @param phoneNumber
     * @return string in the format "carrier attribution", or an empty string
     *         if the cleaned number is not an 11-digit number starting with 1.
     */
    public static String getVendorAndAttribution(String phoneNumber) {
    	String result = "";
    	// Puts the full carrier name first, while getAttributionAndVendor puts the region first
    	// and uses the short name; trim drops the joining space when either part is empty.
    	String newPhoneNumber = NumberFormat.getCleanPhoneNumber(phoneNumber);

    	// Only an 11-character cleaned number starting with 1 is looked up; anything else returns
    	// "".
    	if (newPhoneNumber == null || newPhoneNumber.equals("") || 
    			newPhoneNumber.length() != 11 || !newPhoneNumber.startsWith("1")) {
    		return result;
    	}
    	
    	String carrier = getPhoneNumberCarrierName(newPhoneNumber);
    	String attribution = getAttributionAndUploadUnkonwn(newPhoneNumber);
    	
    	result = carrier + " " + attribution;
        return result.trim();        
    }

    /**
     * Get attribution and carrier of phone number.
     * 
     * @param phoneNumber
     * @return string in the format "attribution carrier", or an empty string
     *         if the cleaned number is not an 11-digit number starting with 1.
     */
    public static String getAttributionAndVendor(String phoneNumber) {
    	String result = "";
    	String newPhoneNumber = NumberFormat.getCleanPhoneNumber(phoneNumber);
    	
    	if (newPhoneNumber == null || newPhoneNumber.equals("") || 
    			newPhoneNumber.length() != 11 || !newPhoneNumber.startsWith("1")) {
    		return result;
    	}
    	
    	String carrier = getCarrierName(newPhoneNumber);
    	String attribution = getAttributionAndUploadUnkonwn(newPhoneNumber);
    	
    	result = attribution + " " + carrier;
        return result.trim();
    }
    
    /**
     * This function only get carrier name
     */
    
    private static String getPhoneNumberCarrierName(String phoneNumber) {
        String carrierName = "";

        // Maps the carrier enum to its full display name; UNKNOWN yields "".
        PhoneCarrier carrierId = getPhoneNumberCarrierId(phoneNumber);
        switch (carrierId) {
        case CHINA_MOBILE:
            carrierName = "中国移动";
            break;
        case CHINA_UNICOM:
            carrierName = "中国联通";
            break;
        case CHINA_TELECOM:
            carrierName = "中国电信";
            break;
        default:
            break;
        }
        return carrierName;
    }
    
    private static String getCarrierName(String phoneNumber) {
    	String carrierName = "";

    	// Same mapping as above but with the short names.
    	PhoneCarrier carrierId = getPhoneNumberCarrierId(phoneNumber);
    	switch (carrierId) {
    	case CHINA_MOBILE:
    		carrierName = "移动";
    		break;
    	case CHINA_UNICOM:
    		carrierName = "联通";
    		break;
    	case CHINA_TELECOM:
    		carrierName = "电信";
    		break;
    	default:
    		break;
    	}
    	
    	return carrierName;
    }
    
    /**
     * The patterns are compiled on every call and tried in a fixed order, with the first match
     * winning. On an 11-character input, a 3-digit prefix plus 8 digits can only match the whole
     * string.
     */
    private static PhoneCarrier getPhoneNumberCarrierId(String phoneNumber) {
    	PhoneCarrier carrierId = PhoneCarrier.UNKNOWN;
        Pattern pattern = null;
        Matcher matcher = null;
        pattern = Pattern.compile(CHINA_MOBILE_CARRIER_REGEX);
        matcher = pattern.matcher(phoneNumber);
        if (matcher.find()) {
            carrierId = PhoneCarrier.CHINA_MOBILE;
        } else {
            pattern = Pattern.compile(CHINA_UNICOM_CARRIER_REGEX);
            matcher = pattern.matcher(phoneNumber);
            if (matcher.find()) {
                carrierId = PhoneCarrier.CHINA_UNICOM;
            } else {
                pattern = Pattern.compile(CHINA_TELECOM_CARRIER_REGEX);
                matcher = pattern.matcher(phoneNumber);
                if (matcher.find()) {
                    carrierId = PhoneCarrier.CHINA_TELECOM;
                }
            }
        }
        
        return carrierId;
    }
        
    private static String getAttributionAndUploadUnkonwn(String phoneNumber) {
        String attribution = phoneNumber;
        // Keeps the leading 1 plus the next six characters as the lookup key; an 11-character
        // input is always cut to seven.
        if (attribution.length() > 6) {
        	attribution = attribution.substring(0, 7);
        } 
            
        attribution = getAttribution(attribution);
        
        return attribution;
    }

    private static String getAttribution(String phoneNumber) {
        // Repeats the shape check for direct callers, so only a 7-character key starting with 1 is
        // searched.
        if (phoneNumber.length() != 7 || phoneNumber.charAt(0) != '1') {
            return "";
        }

        if (!mFileExist) {
            return "";
        }

        String first6Number = phoneNumber.substring(1, 7);
        int n = 0;
        try {
            // If the six characters are not numeric, the key falls back to 0 and the search looks
            // for all-zero nibbles.
            n = Integer.parseInt(first6Number);
        } catch (NumberFormatException e) {
            n = 0;
        }
        // Splits the binary value, not the decimal digits, into five 4-bit nibbles; 999999 fits in
        // 20 bits, so five nibbles cover every key. Example: "380123" is 0x5CCDB, giving nibbles
        // 5, C, C, D, B.
        byte first = (byte) ((n >> 16) & 0xF);
        byte second = (byte) ((n >> 12) & 0xF);
        byte third = (byte) ((n >> 8) & 0xF);
        byte fourth = (byte) ((n >> 4) & 0xF);
        byte fifth = (byte) (n & 0xF);
        byte[] buffer;
        for (int i = 0; i < mNumberBytes.size(); i++) {
            buffer = (byte[]) mNumberBytes.get(i);
            // Keys are packed back to back as 20-bit runs, so pos counts nibbles in steps of 5.
            // Even pos starts at a high nibble and odd pos at a low one; for example, pos 5 starts
            // at the low nibble of buffer[2]. The bound keeps j+2 inside the buffer in both cases.
            for (int pos = 0; pos + 5 <= buffer.length * 2; pos += 5) {
                int j = pos / 2;
                if (pos % 2 == 0) {
                    if (((buffer[j] >> 4) & 0xF) == first
                            && (buffer[j] & 0xF) == second
                            && ((buffer[j + 1] >> 4) & 0xF) == third
                            && (buffer[j + 1] & 0xF) == fourth
                            && ((buffer[j + 2] >> 4) & 0xF) == fifth) {
                        // The first match, scanning blocks in file order, decides the region.
                        return getCitys((Integer) mCityCode.get(i));
                    }
                } else {
                    if ((buffer[j] & 0xF) == first
                            && ((buffer[j + 1] >> 4) & 0xF) == second
                            && (buffer[j + 1] & 0xF) == third
                            && ((buffer[j + 2] >> 4) & 0xF) == fourth
                            && (buffer[j + 2] & 0xF) == fifth) {
                        return getCitys((Integer) mCityCode.get(i));
                    }
                }

            }

        }
        return "";
    }

    private static String getCitys(int cityCode) {
        // The top six bits index mCity1 and the low ten bits index mCity2, and the two names are
        // joined by a space.
        int intCity1 = (cityCode & 0xFFFF);
        String city1 = (String) mCity1.get(intCity1 >> 10 & 0x3F) + " "
                + (String) mCity2.get(intCity1 & 0x3FF);

        return city1;
    }
}
