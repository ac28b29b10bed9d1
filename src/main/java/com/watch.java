/*
 * Runs two endless background loops, both started by startWatch. One loop periodically rebuilds
 * the province channel groups in AppConfig from a decoded JSON payload and then runs an upgrade
 * check. The other checks for tunnel network interfaces and may end the process when a server
 * replies with a true status. refreshData fills AppConfig fields, builds deduplicated Channel2
 * objects shared across province groups, and posts a refresh of the channel panel's province list
 * to that panel's handler. logToFile appends timestamped lines to a text file on external storage
 * and serves as the trace log for the other methods.
 */
package com;

import android.os.Environment;

import app.channel.Channel2;
import app.channel.ChannelGroup;
import app.channel.ChannelGroupList;
import app.channel2.ChannelPanel;

import app.config.AppConfig;

import com.elrevik.diypi.plugin.http.HttpUtils;
import com.elrevik.diypi.ui.PlayerActivity;
import com.player.myfunc;
import com.ralterix.UpgradeHelper;

import java.io.File;
import java.io.FileWriter;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.TMT;
import unnamed.crack;

public class watch {
    

      /**
       * Looks only at interfaces that are up and whose name contains tun, ppp or tap. The first
       * match posts the device's androidId as JSON, and the method returns after that one report
       * whatever the reply. The process exits only when the reply parses and its status field is
       * true; a null reply, a missing status or any exception lets it continue.
       */
      public static void checkVpn(){

               try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface face = interfaces.nextElement();
                if (face.isUp()) {
                    String name = face.getName();
                    if (name.contains("tun") || name.contains("ppp") || name.contains("tap")) {
                        logToFile("vpn detected");
                        String url = crack.TMUrlHost  + "/diyp/vpn";
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("androidid", TMT.androidId);
                        logToFile("vpn androidid="+TMT.androidId);
                        String response = HttpUtils.postJson(url, jsonObject.toString());
                        if (response!=null) {
                            JSONObject responseJson = new JSONObject(response);
                            boolean status = responseJson.optBoolean("status",false);
                            if (status) {
                                logToFile("vpn ban exit");
                                System.exit(0); // 退出应用
                            }
                        }
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // 忽略异常
        }
           
      }
    /**
     * Opens, appends to and closes the file on each call, with the timestamp formatted in local
     * time using a fixed locale. Any failure is dropped silently.
     */
    public static void logToFile(String message) {
        File file = null;
        try {
            // 获取外部存储目录
            File external_storage = Environment.getExternalStorageDirectory();
            // 日志文件名
            String fileName = "watch_log.txt";
            // 创建文件对象
            file = new File(external_storage, fileName);
            // 打开文件写入数据
            FileWriter writer = new FileWriter(file, true);
            // 写入日志内容
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
            writer.write(timeStamp);
            writer.write(" - ");
            writer.write(message);
            writer.write("\n");
            writer.close();
        } catch(Exception e) {
        }
    }
    
      public static void refreshData() {
        try {
            // The payload goes through three crack transforms in this order before parsing and
            // must come out as a JSON object.
            String test_data = TMT.TTestData();
            test_data = crack.TMReplaceBOM(test_data);
            test_data = crack.MyAESCJZB(test_data);
            test_data = crack.TMReplaceHH(test_data);
            JSONObject jsonObject = new JSONObject(test_data);
            // chlist and Sign are required and are assigned one at a time, so a missing Sign
            // returns with channelList already updated. jwtkey and province fall back to empty
            // strings.
            AppConfig.channelList = jsonObject.getString("chlist");
            AppConfig.sign = jsonObject.getString("Sign");
            AppConfig.jwtKey = jsonObject.optString("jwtkey");
            AppConfig.province = jsonObject.optString("province");
        }catch (Exception e){
              return;
        }
        // 应用省份数据
        int ch_index = AppConfig.channelNumber;
        // Numbering continues from the configured channel number. channelNumber 5 gives a starting
        // index of 4, so the first new channel becomes 5; channelNumber 0 also starts at 0, so the
        // first new channel becomes 1.
        if (ch_index != 0) ch_index--;

        try {
            // 从 province 字段解析省份数据
            JSONArray provArray = null;
            // The province text may be an object holding a provinces array or a bare array. When
            // neither parses, provArray stays null and the no-province branch runs.
            if (AppConfig.province != null && !AppConfig.province.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(AppConfig.province);
                    provArray = jsonObject.getJSONArray("provinces");
                } catch (JSONException je) {
                    try {
                        JSONArray jsonArray = new JSONArray(AppConfig.province);
                        provArray = jsonArray;
                    } catch (JSONException je2) {
                        // 两种格式都无法解析，按没有省份数据处理
                    }
                }
            }
            if (provArray != null) {
                    // 构建省份分组列表
                    ChannelGroupList provinceGroups = new ChannelGroupList(crack.TMDIYPContext);
                    provinceGroups.clear();
                    // 创建所有频道的列表
                    Map<String, Channel2> allChannelsMap = new LinkedHashMap<>(); // 用于存储所有唯一频道的引用
                    for (int i = 0; i < provArray.length(); i++) {
                        JSONObject provinceObj = provArray.getJSONObject(i);
                        ChannelGroup provinceGroup = new ChannelGroup();
                        provinceGroup.name = provinceObj.getString("name");
                        provinceGroups.add(provinceGroup);
                        // 解析该省份下的频道列表
                        JSONArray channelsArray = provinceObj.getJSONArray("channels");
                        for (int j = 0; j < channelsArray.length(); j++) {
                            JSONObject channelObj = channelsArray.getJSONObject(j);
                            Channel2 channel = new Channel2();
                            channel.name = channelObj.getString("name");
                            String url = channelObj.getString("url");
                            channel.urls.add(url);
                            // 检查频道是否已存在于allChannelsMap中
                            String channelName = channel.name;
                            // Channels are deduplicated by name across all provinces. A repeated
                            // name adds its URL to the first channel object, and that same object
                            // is placed in this province with the number it got first.
                            if (allChannelsMap.containsKey(channelName)) {
                                // 频道已存在，合并URL并复用引用
                                Channel2 existingChannel = allChannelsMap.get(channelName);

                                // 合并URL
                                  
                                String newUrl = channel.urls.get(0);
                                existingChannel.urls.add(newUrl);

                               channelName = existingChannel.name;
                               // 当前省份中已有同名频道则不再添加
                               boolean isRepeated =false;
                               // The shared channel is added to a province only once, but its URL
                               // has already been appended above, so a repeat within the same
                               // province still gains a URL.
                               List<Channel2> chs = provinceGroup.channels;
                                 for(int x = 0;x< chs.size();x++) {
                                 if (channelName.equals(chs.get(x).name))
                                 {
                                    isRepeated = true; 
                                    break;
                                    }
                                 }
                                 if (!isRepeated) {
                                      provinceGroup.channels.add(existingChannel);
                                    }
                            } else {
                                // 新频道
                                ch_index++;
                                channel.number = Integer.toString(ch_index);
                                allChannelsMap.put(channelName, channel); // 放入Map
                                provinceGroup.channels.add(channel); // 添加到当前省份的分组
                            }
                        }
                    }
                    // 保存省份分组
                    AppConfig.provinceGroups = provinceGroups;
                    // 将所有唯一频道添加到allChannels（不重复）
                    AppConfig.allChannels = new ArrayList<Channel2>(allChannelsMap.values());
                    // 设置频道总数
                    AppConfig.channelCount = ch_index + 1;
            } else {
                // 如果没有省份数据，清空
                if (AppConfig.provinceGroups != null) {
                    // Without province data the existing list is emptied in place rather than
                    // replaced, so anything holding the old reference sees it empty.
                    AppConfig.provinceGroups.clear();
                } else {
                    AppConfig.provinceGroups = new ChannelGroupList(crack.TMDIYPContext);
                }
            }
        } catch (Exception e) {
            return;
        }
        // 在ChannelPanel的线程中刷新省份列表
        if (PlayerActivity.channelPanel != null && PlayerActivity.channelPanel.handler != null) {
            // The panel's province list and adapter are changed on the panel's handler thread. The
            // panel and its list are checked again there because the static fields may change
            // before the runnable runs.
            PlayerActivity.channelPanel.handler.post(new Runnable() {

                @Override
                public void run() {
                    if (PlayerActivity.channelPanel != null && PlayerActivity.channelPanel.provinces != null) {
                        if (AppConfig.provinceGroups != null && AppConfig.provinceGroups.size() > 0) {
                            // 有省份数据，检查最后一个是否是"全国省份"，如果不是则添加
                            int provinceSize = PlayerActivity.channelPanel.provinces.size();
                            // With groups present, the 全国省份 group is appended unless it is already
                            // last, so repeated refreshes add it only once.
                            if (provinceSize <= 0 || !PlayerActivity.channelPanel.provinces.get(provinceSize - 1).name.equals("全国省份")) {
                                ChannelGroup defaultProv = new ChannelGroup();
                                defaultProv.name = "全国省份";
                                PlayerActivity.channelPanel.provinces.add(defaultProv);
                            }
                        } else {

                            // 没有新的省份数据，检查最后一个是否是"全国省份"，如果不是则移除
                            int provinceSize = PlayerActivity.channelPanel.provinces.size();
                            if (provinceSize > 0) {
                                ChannelGroup lastProvince = PlayerActivity.channelPanel.provinces.get(provinceSize - 1);
                                // Without groups, a last entry not named 全国省份 is removed, one
                                // entry per refresh.
                                if (!lastProvince.name.equals("全国省份")) {
                                    // 移除最后一个分组
                                    PlayerActivity.channelPanel.provinces.remove(PlayerActivity.channelPanel.provinces.size() - 1);
                                    // 调整索引，确保不越界
                                    if (ChannelPanel.provIndex >= PlayerActivity.channelPanel.provinces.size()) {
                                        ChannelPanel.provIndex = PlayerActivity.channelPanel.provinces.size() - 1;
                                    }
                                }
                            }
                        }
                        // 通知省份适配器刷新
                        if (PlayerActivity.channelPanel.provAdapter != null) {
                           
                            PlayerActivity.channelPanel.provAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }
       /**
        * A copy of myfunc.newTime taken at the start of each pass of the refresh loop, readable by
        * other classes.
        */
       public static int newTimeGlobal=0;
      /**
       * Each call starts two new threads that never end on their own. An interrupt during sleep is
       * rethrown as RuntimeException, which ends that thread.
       */
      public static void startWatch() {
          
           new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                       newTimeGlobal =  myfunc.newTime;
                       logToFile(("watch newTime="+newTimeGlobal));

                        // A positive newTime turns on refreshing and the upgrade check, and
                        // exceptions from either are swallowed so the loop keeps going.
                        if (myfunc.newTime>0)
                        {
                            refreshData();
                            logToFile(""+"watch refresh done");
                           UpgradeHelper.check();
                        } 
                        
                    } catch (Exception e) {
                    }
                    try {
                        int newTime = myfunc.newTime;
                        if (newTime > 0) {

                            // newTime is read again here and used as seconds, so 60 sleeps 60,000
                            // ms. Zero or a negative value falls back to polling every 5 seconds.
                            Thread.sleep(newTime * 1000);
                        } else {
                            Thread.sleep(5000);
                        }
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }).start();


          new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // checkVpn may call System.exit, which ends both loops along with the process.
                    checkVpn();
                   try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                }
            }
        }).start();


    }
       
}
