/*
 * Decodes the payload of opcode 0x35 frames, which Packet.parse creates, into a list of daily
 * records. Each record is 4 bytes: a 2-byte day count added to a fixed base date, then a 2-byte
 * consumption value.
 */
package net.fennora.sytaren.ble.model;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.fennora.sytaren.ble.bean.ConsumeOilHistoryInfo;
import net.fennora.sytaren.utils.L;

public class PacketConsumeOilHistoryRequest extends Packet {
    private static final String TAG = "PacketConsumeOilHistoryRequest";


    public List<ConsumeOilHistoryInfo> getData() {

        // Starts at the first payload byte and stops before the checksum at getLength()-1.
        int index = 3;
        List<ConsumeOilHistoryInfo> infos = new ArrayList<>();
        StringBuilder data = new StringBuilder();
        while (index < getLength() - 1) {

            data.append(String.format("%02X", getByte(index)));
            index++;
            // index reaches 7, 11, 15 and so on after every 4 bytes. A trailing group of fewer
            // than 4 bytes is dropped. Joining hex digits in order makes the fields big-endian
            // whatever setBigEndian says.
            if (index % 4 == 3 && index >= 7) {
                infos.add(getDayData(data.toString()));
                data = new StringBuilder();
            }


        }

        L.d(TAG, "getData ==  " + new Gson().toJson(infos));

        return infos;
    }


    private ConsumeOilHistoryInfo getDayData(String data) {
        ConsumeOilHistoryInfo info = new ConsumeOilHistoryInfo();
        // For example, "0005012C" gives day 5 and a consumption of 0x012C = 300; if a
        // ParseException occurs, the fields are left unset.
        String date = data.substring(0, 4);
        String oilStr = data.substring(4, 8);
        try {
            info.setDate(calDate(date));
            info.setOilConsume(hex2Dec(oilStr));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return info;

    }

    private String calDate(String date) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date1 = null;
        date1 = sdf.parse("2020-01-01");
        Date date2 = addDate(date1, hex2Dec(date));
        String date3 = sdf.format(date2);
        return date3;
    }

    private Date addDate(Date date, long day) throws ParseException {
        long time = date.getTime(); // 得到指定日期的毫秒数
        // The multiplication is done in long, so a 16-bit day count cannot overflow.
        day = day * 24 * 60 * 60 * 1000; // 要加上的天数转换成毫秒数
        time += day; // 相加得到新的毫秒数
        return new Date(time);
    }

    private long hex2Dec(String hex) {
        long data = Long.parseLong(hex, 16);
        return data;
    }

}
