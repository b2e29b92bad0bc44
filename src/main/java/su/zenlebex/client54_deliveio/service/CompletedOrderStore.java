/*
 * Keeps a map from order id to a semicolon-separated completion record, so completions the server
 * has not yet confirmed survive restarts and can be resent. The map is stored one line per entry
 * in a private file opened through the service. The constructor loads that file. addCompletedOrder
 * and removeOrder change the map and rewrite the whole file. sendPendingCompletions sends each
 * stored record through the service, prefixed with "$CMPLT;". The key of every entry is the first
 * field of its record, whether it came from the file or from addCompletedOrder.
 */
package su.zenlebex.client54_deliveio.service;

import android.app.Service;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Locale;

import app.util2.LogUtils;

public class CompletedOrderStore {
    static String FILE_NAME = "completeorders";
    /**
     * Raw map of id string to full record line; a second record with the same id replaces the
     * first.
     */
    private HashMap orders;
    private SkatService skatService;

    /**
     * Заказы завершенные на клиенте, но подтвержденное сервером завершение
     * может не произойти из-за обрывов с/на сервер
     *
     * Запоминаем факт завершения в списке, чтобы при первой возможности
     * подтвердить завершение на сервере
     */
    public CompletedOrderStore(SkatService context) {
        skatService=context;
        orders=new HashMap();
        // Runs after the map is created, because load writes straight into it.
        load();
    }



    /**
     * A record passes only with at least seven fields and a first field made of digits, which is
     * the shape addCompletedOrder writes.
     */
    private boolean isValidLine(String value){
        if(value==null){
            return false;
        }
        String[] command=value.split(";");
        if (command.length < 7) {
            return false;
        }

        if (!(TextUtils.isDigitsOnly(command[0]))) {
            return false;
        }
        return true;


    }
    private void load(){
        BufferedReader reader=null;
        try{
            reader =new BufferedReader(new InputStreamReader(skatService.openFileInput(FILE_NAME),"UTF-8"));
            String line;
            while ((line=reader.readLine())!=null){
                LogUtils.logDebug("skat","Complite orders read line: "+line);
                String[] datas=line.split(";");
                // Every line read is kept, even a malformed one; validation happens only when
                // sending.
                orders.put(datas[0],line);
            }
        }  catch (FileNotFoundException ioErr){
            // A missing file is the normal case when nothing has been saved yet, so it only logs.
            LogUtils.logInfo("skat", "Нет сохраненных завершенных заказов");
        } catch (Exception e){
            e.printStackTrace();
            LogUtils.logInfo("skat", "Ошбика при загрузке завершенных заказов");
        }finally {
            if(reader!=null){
                try {
                    reader.close();
                }catch (IOException ioErr){
                    ioErr.printStackTrace();
                    LogUtils.logInfo("skat", "Ошбика при закрытии файла завершенных заказов");
                }
            }
        }
    }

    private void save(){
        FileOutputStream stream=null;
        BufferedOutputStream reader=null;
        try {
            // MODE_PRIVATE replaces the previous file, so each save writes out the full current
            // map.
            stream = skatService.openFileOutput(FILE_NAME, Service.MODE_PRIVATE);
            reader = new BufferedOutputStream(stream);
            for (Object key : orders.keySet()) {
                LogUtils.logDebug("skat","complite orders write line "+orders.get(key));
                // Lines are written in the map's iteration order, which is not insertion order.
                String line = String.format("%s\n", orders.get(key));
                reader.write(line.getBytes("UTF-8"));
            }

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try {
                if(reader!=null){
                    reader.flush();
                }
                if(stream!=null) {
                    // force(false) asks the channel to push the file content to storage before the
                    // streams are closed.
                    FileChannel chan = stream.getChannel();
                    chan.force(false);
                }
                if(reader!=null){
                    reader.close();
                }
            }catch (Exception e){
                //  если что то с очисткой, значит потенциально что то повреждается,
                // но мы попытаемся сохранить все заново при новых заказах
            }finally {
                if(stream!=null){
                    try {
                        stream.close();
                    }catch (IOException ioErr){
                        ioErr.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * The id is parsed as an integer, so a non-numeric id throws NumberFormatException. A negative
     * id returns without storing anything. For example, id "42", 12.5, 3000, 40, 5, 8 and "abc"
     * produce the record "42;12.5;3000;40;5;8;abc". toPlainString keeps the decimal out of
     * exponent form. Locale.ENGLISH keeps the digits ASCII.
     */
    public void addCompletedOrder(String carID,BigDecimal src, Integer length, Integer speed, Integer temperature,Integer temperature_limit,String hash){
        LogUtils.logDebug("skat","Принимаем заказ в обработку по завершению "+carID);
        Integer intVal=Integer.valueOf(carID);
        if(intVal<0){
            LogUtils.logDebug("skat","Заказ еще не зарегистрирован, завершение на сервере невозмножно");
            return;
        }
        orders.put(carID,String.format(Locale.ENGLISH,"%s;%s;%d;%d;%d;%d;%s",carID,src.toPlainString(),length,speed,temperature,temperature_limit,hash));
        save();
    }

    /**
     * The file is rewritten only when an entry was actually removed.
     */
    public void removeOrder(String carOrderId){
        LogUtils.logDebug("skat","Убираем заказ из обработки по завершению "+carOrderId);
        if(orders.containsKey(carOrderId)){
            orders.remove(carOrderId);
            save();
        }
    }

    public boolean containsOrder(String carOrderId){
        return orders.containsKey(carOrderId);
    }

    /**
     * Sending does not remove anything; entries stay until removeOrder is called for them.
     */
    public void sendPendingCompletions(){
        LogUtils.logDebug("skat","Отправляем все недоставленные сообщения о завершении заказа");
        String data;
        for(Object val:orders.values()){
            data=(String)val;
            if(isValidLine(data)){
                skatService.sendCommand("$CMPLT;"+data);
            }else{
                LogUtils.logWarning("SKAT", "Invalid complete command");
            }

        }
    }
}
