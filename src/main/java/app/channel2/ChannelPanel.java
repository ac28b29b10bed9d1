/*
 * Builds and drives a popup channel browser for a player. It has a column of channel groups, a
 * column of channels, a day-tab column and a program (EPG) column, plus an optional grid of extra
 * groups reached through a synthetic "全国省份" entry appended to the group list. D-pad keys move a
 * focus level (navLevel) between those columns, and static index fields hold the selection so it
 * survives closing the popup and creating a new panel. Pressing OK starts a 100 ms ticker that
 * toggles a favorite on a long press or, on release, plays, plays back or reserves through the
 * PlayerActivity.PanelCallback stored in playerCallback. In grid mode the chosen grid group's
 * channel list is written into the synthetic last entry, so code that indexes provinces.size() - 1
 * sees that group. showPopup opens the window and restores grid state, a 10 s timer from
 * scheduleDismiss closes it, and the dismiss listener leaves grid mode and reloads the selection.
 */
package app.channel2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import b.b.k.Toasts;

import app.channel.Channel2;
import app.channel.ChannelGroup;
import app.channel.ChannelGroupList;
import app.channel.EpgList;
import app.config.AppConfig;
import app.config.AppInitializer;

import com.elrevik.diypi.ui.PlayerActivity;
import com.player.diyp2020.hotfix.TelecastHotfix;
import com.player.views.RVListView;
import com.xwtv.diyp.R;

import java.util.ArrayList;

import setting.MySettings;

import unnamed.crack;

public class ChannelPanel {

    /**
     * Focus levels stored in navLevel: group column, channel column, day tabs, program list and
     * the grid of config groups. The key handler moves between the first four with navLevel++ and
     * navLevel--, so the order 0 to 3 matters.
     */
    private static final int NAV_LEVEL_PROVINCE = 0;
    private static final int NAV_LEVEL_CHANNEL = 1;
    private static final int NAV_LEVEL_DAY = 2;
    private static final int NAV_LEVEL_PROGRAM = 3;
    private static final int NAV_LEVEL_CC = 4;
    /**
     * Values for provinceMode. Every test in this class compares against PROVINCE_MODE_NORMAL, so
     * any non-zero value counts as grid mode.
     */
    public static final int PROVINCE_MODE_NORMAL = 0;
    public static final int PROVINCE_MODE_CC = 1;

    /**
     * Must hold a PlayerActivity.PanelCallback, since every use casts it to that type. Like the
     * other static fields below, it is shared by all panels and outlives any one instance.
     */
    public static PlayerCallback playerCallback;
    /**
     * Current focus level: one of the NAV_LEVEL_* values, or -1 as set by showPopup when firstShow
     * is false.
     */
    public static int navLevel = NAV_LEVEL_CHANNEL;
    /**
     * Focused index in provinces. The grid-mode code sets it to provinces.size() - 1 so it points
     * at the synthetic last entry.
     */
    public static int provIndex = 1;
    /**
     * Focused channel within the group on screen, which is provinces.get(provIndex) in normal mode
     * or currentGroup in grid mode.
     */
    public static int chanIndex;
    public static int tabIndex = 6;  // 6 表示"今天"栏
    /**
     * Focused row in the program list of day tabIndex.
     */
    public static int progIndex;
    /**
     * Day tab and program row of the last playback request. refreshPrograms restores progIndex
     * from savedProg only while ChannelGroupList.restoring is set and tabIndex equals savedTab.
     */
    public static int savedTab = 6;
    public static int savedProg;
    /**
     * provinceMode is PROVINCE_MODE_CC while the last group (the synthetic "全国省份" entry) is open. It is
     * PROVINCE_MODE_NORMAL otherwise.
     */
    public static int provinceMode;
    /**
     * Focused cell in the grid of ccGroups, treated as a flat index. UP and DOWN move it by one,
     * not by a row of four.
     */
    public static int ccIndex;
    /**
     * Set to 1 after OK is pressed while grid mode is active. It goes back to 0 after OK in normal
     * mode or after a group is picked by click. It decides whether exitCcMode and showPopup bring
     * the grid group back.
     */
    public static int playedInCc;
    /**
     * Playing group and channel captured by enterCcMode. exitCcMode writes them back when nothing
     * was played in grid mode.
     */
    public static int savedProvince;
    /**
     * Grid cell last left with LEFT, or stored by exitCcMode after a play. showPopup and
     * enterCcMode reopen it.
     */
    public static int savedCcIndex;
    public static int savedChannel;
    /**
     * Channel focused when the grid group was last left or played. It is reapplied, clamped to the
     * group size, when that group is reopened.
     */
    public static int savedCcChannel;
    /**
     * True from OK's ACTION_DOWN until its ACTION_UP. The ticker reads it to tell a long press
     * from a short one, and it keeps key repeats from posting the ticker again.
     */
    public boolean keyHeld;
    /**
     * Created lazily by scheduleDismiss and then reused, so removeCallbacks can cancel the pending
     * dismissal.
     */
    public Runnable dismissTask;
    public PositionListener positionListener;
    /**
     * Built once, by the first enterCcMode call that finds config groups; later calls reuse it.
     */
    public GroupAdapter ccAdapter;
    public EpgList currentProgram;
    /**
     * Same list as AppConfig.provinceGroups once enterCcMode has run with groups present.
     */
    public ChannelGroupList ccGroups;
    /**
     * Group whose channels the channel column shows. In grid mode it is the chosen grid group, and
     * refreshPrograms reads schedules from it.
     */
    public ChannelGroup currentGroup;
    /**
     * Whether the grid and its divider are visible. The group click handler uses it to hide them.
     */
    public boolean ccShown;
    public int ccOffset;
    public GroupAdapter provAdapter;
    public TelecastCellAdapter chanAdapter;
    public ProgramAdapter progAdapter;
    public PopupWindow popup;
    public Handler handler;
    public boolean firstShow;
    public ChannelGroupList provinces;
    public Context context;
    public View mainView;
    public View popupView;
    public RVListView provList;
    public RVListView chanList;
    public RVListView progList;
    public RVListView tabList;
    public RVListView ccList;
    public View ccDivider;
    public View backPanel;
    public View backButton;
    public TextView provTitle;
    public TextView chanTitle;
    public TextView progTitle;
    public TextView tabTitle;
    public TextView emptyText;
    public ImageView provArrow;
    public ImageView chanArrow;
    public LinearLayout openButton;
    public LinearLayout closeButton;
    public DayTabAdapter tabAdapter;
    /**
     * Milliseconds counted by the ticker since OK went down, in steps of 100.
     */
    public int elapsedMs;
    public Runnable ticker;

    /**
     * Resets the static selection, builds the ticker and appends the synthetic group to groupList,
     * which changes the caller's list. It then inflates both layouts, sizes the columns from text
     * measurements and wires the key and click handlers. Any throwable, checked or not, leaves the
     * constructor unwrapped through sneakyThrow.
     */
    public ChannelPanel(Context context, ChannelGroupList groupList) {
        try {
            crack.puts("d1...");
            // These statics may still hold values from an earlier panel. tabIndex 0 is overwritten
            // later by restoreSelection with savedTab.
            provinceMode = PROVINCE_MODE_NORMAL;
            ccIndex = 0;
            savedCcChannel = 0;
            playedInCc = 0;
            navLevel = NAV_LEVEL_CHANNEL;
            chanIndex = 0;
            tabIndex = 0;
            progIndex = 0;
            // Handler() binds to the constructing thread's Looper, so the panel must be built on a
            // thread that has one, normally the UI thread. The ticker, the dismissal and the
            // delayed refresh all run there.
            handler = new Handler();
            firstShow = true;
            // 按住确认键超过 600ms 收藏频道，提前松开则播放所选项
            ticker = () -> {
                // The first run comes from handler.post on ACTION_DOWN and each later run follows
                // 100 ms after the previous one. So the seventh run, about 600 ms after the press,
                // reaches 700 and passes the > 600 test.
                elapsedMs += 100;
                if (elapsedMs > 600) {
                    elapsedMs = 0;
                    handler.removeCallbacks(ticker);
                    // A long press only acts at channel level; at other levels it just stops the
                    // ticker.
                    if (navLevel == NAV_LEVEL_CHANNEL) {
                        toggleFavorite(chanIndex);
                    }
                } else if (!keyHeld) {
                    elapsedMs = 0;
                    handler.removeCallbacks(ticker);
                    if (playerCallback != null) {
                        switch (navLevel) {
                            case NAV_LEVEL_CHANNEL:
                                // In grid mode the channel lives in the synthetic last group,
                                // whose channels were replaced by the grid group's.
                                int selGroup = provinceMode != PROVINCE_MODE_NORMAL ? provinces.size() - 1 : provIndex;
                                ((PlayerActivity.PanelCallback) playerCallback).playChannel(selGroup, chanIndex);
                                break;
                            case NAV_LEVEL_PROGRAM:
                                // Same redirection for playback and reservation, done here by
                                // moving provIndex itself.
                                if (provinceMode != PROVINCE_MODE_NORMAL) {
                                    provIndex = provinces.size() - 1;
                                }
                                // On today's tab the focused row is compared with currentIndex()
                                // of today's schedule. Equal plays live, earlier plays back, and
                                // later falls through to a reservation. Example: currentIndex 12
                                // and progIndex 9 gives playback of row 9.
                                if (tabIndex == 6) {
                                    EpgList epg = provinces.get(provIndex).channels.get(chanIndex).schedule.get(tabIndex);
                                    int nowIndex = epg.currentIndex();
                                    if (progIndex == nowIndex) {
                                        ((PlayerActivity.PanelCallback) playerCallback).playChannel(provIndex, chanIndex);
                                        return;
                                    }
                                    if (progIndex < nowIndex) {
                                        savedTab = tabIndex;
                                        savedProg = progIndex;
                                        ((PlayerActivity.PanelCallback) playerCallback).playBack(provIndex, chanIndex, tabIndex, progIndex);
                                        return;
                                    }
                                } else if (tabIndex < 6) {
                                    savedTab = tabIndex;
                                    savedProg = progIndex;
                                    ((PlayerActivity.PanelCallback) playerCallback).playBack(provIndex, chanIndex, tabIndex, progIndex);
                                    return;
                                }

                                // Repaints the row that getAppointment(4) points at before
                                // reserve() runs, and the focused row after it, so both rows
                                // redraw.
                                progAdapter.notifyItemChanged(MySettings.get().getAppointment(4));
                                ((PlayerActivity.PanelCallback) playerCallback).reserve(provIndex, chanIndex, tabIndex, progIndex);
                                progAdapter.notifyItemChanged(progIndex);
                                break;
                        }
                    }
                } else {
                    // Still held and under the threshold, so the check repeats in 100 ms.
                    handler.postDelayed(ticker, 100L);
                }
            };
            this.provinces = groupList;
            // The synthetic entry is added to the caller's list and starts as its last group. Code
            // throughout finds it by name or as provinces.size() - 1.
            ChannelGroup provinceEntry = new ChannelGroup();
            provinceEntry.name = "全国省份";
            groupList.add(provinceEntry);
            this.context = context;
            LayoutInflater inflater = LayoutInflater.from(context);
            // mainView serves only as the anchor for the first showAtLocation. popupView is the
            // popup's content and receives the keys.
            mainView = inflater.inflate(R.layout.layout001d, null);
            popupView = inflater.inflate(R.layout.layout001f, null);
            provList = popupView.findViewById(R.id.id00ca);
            chanList = popupView.findViewById(R.id.id00cb);
            progList = popupView.findViewById(R.id.id00c8);
            tabList = popupView.findViewById(R.id.id00c9);
            ccList = popupView.findViewById(R.id.id00cc);
            ccDivider = popupView.findViewById(R.id.id00cd);
            backPanel = popupView.findViewById(R.id.id00bb);
            backButton = popupView.findViewById(R.id.id00b9);
            provTitle = popupView.findViewById(R.id.id0156);
            chanTitle = popupView.findViewById(R.id.id0157);
            progTitle = popupView.findViewById(R.id.id0150);
            tabTitle = popupView.findViewById(R.id.id0151);
            emptyText = popupView.findViewById(R.id.id0148);
            provArrow = popupView.findViewById(R.id.id00a4);
            chanArrow = popupView.findViewById(R.id.id0166);
            openButton = popupView.findViewById(R.id.id00c4);
            closeButton = popupView.findViewById(R.id.id00c3);

            // 动态计算列宽：用实际设置的字体大小测量文本宽度
            TextView tmp = new TextView(context);
            // Column widths are the pixel widths of sample strings at the configured text size, so
            // the columns scale with LayoutSizes.textSize instead of using fixed layout values.
            tmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutSizes.textSize);
            int provFixW = (int) tmp.getPaint().measureText("我的央视频道");
            int chanFixW = (int) tmp.getPaint().measureText("0001-东方卫视湖南卫视台卫视台");
            int progFixW = (int) tmp.getPaint().measureText("0001-电视指南列表的宽度");
            int labelHalfW = (int) tmp.getPaint().measureText("我1");
            int tabW = (int) tmp.getPaint().measureText("今天周日");

            ViewGroup.LayoutParams lp;
            lp = provList.getLayoutParams();
            lp.width = provFixW;
            provList.setLayoutParams(lp);

            lp = chanList.getLayoutParams();
            lp.width = chanFixW;
            chanList.setLayoutParams(lp);

            lp = tabList.getLayoutParams();
            lp.width = tabW;
            tabList.setLayoutParams(lp);

            lp = progList.getLayoutParams();
            lp.width = progFixW;
            progList.setLayoutParams(lp);

            lp = emptyText.getLayoutParams();
            lp.width = progFixW;
            emptyText.setLayoutParams(lp);

            lp = openButton.getLayoutParams();
            lp.width = labelHalfW;
            openButton.setLayoutParams(lp);

            lp = provArrow.getLayoutParams();
            // Each arrow gets half of labelHalfW, which is also openButton's width. Example: 48 px
            // gives arrows of 24 px.
            int arrowW = labelHalfW / 2;
            lp.width = arrowW;
            provArrow.setLayoutParams(lp);

            lp = chanArrow.getLayoutParams();
            lp.width = arrowW;
            chanArrow.setLayoutParams(lp);

            // 标题字体按 LayoutSizes.textSize 的 4/5
            float titleSize = LayoutSizes.textSize * 4 / 5;
            provTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            chanTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            progTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);

            // Day tabs. Choosing one by click sets tabIndex, redraws the tabs and reloads the
            // program column for that day.
            tabAdapter = new DayTabAdapter(context);
            tabList.setAdapter(tabAdapter);
            tabAdapter.onTabSelected = i -> {
                tabIndex = i;
                tabAdapter.notifyDataSetChanged();
                refreshPrograms();
            };
            // Must run after the views and tabAdapter exist, because it sets the adapters and
            // indices the key handler relies on.
            restoreSelection();
            elapsedMs = 0;
            // On ACTION_DOWN every key first restarts the 10 s dismiss timer. ENTER skips the
            // switch and CENTER breaks out of it, so both reach the OK handling after it. Unlisted
            // keys return false and are left to the system.
            popupView.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    scheduleDismiss();
                    if (keyCode != KeyEvent.KEYCODE_ENTER) {
                        // MENU toggles a favorite at once at channel level, the same action as a
                        // long OK press.
                        if (keyCode == KeyEvent.KEYCODE_MENU) {
                            if (navLevel == NAV_LEVEL_CHANNEL) {
                                toggleFavorite(chanIndex);
                            }
                            return true;
                        }
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_UP:
                                // Moving onto or off the synthetic group opens or closes the grid
                                // immediately, before the key is released.
                                if (navLevel == NAV_LEVEL_PROVINCE) {
                                    if (provIndex > 0) {
                                        provIndex--;
                                        provAdapter.notifyItemChanged(provIndex + 1);
                                        provAdapter.notifyItemChanged(provIndex);
                                        provList.scrollToCenter(provIndex);
                                        if (provinceMode == PROVINCE_MODE_NORMAL) {
                                            if (provinces.get(provIndex).name.equals("全国省份")) {
                                                enterCcMode();
                                            }
                                        } else if (!provinces.get(provIndex).name.equals("全国省份")) {
                                            exitCcMode();
                                        }
                                    }
                                } else if (navLevel == NAV_LEVEL_CHANNEL) {
                                    if (chanIndex > 0) {
                                        chanIndex--;
                                        chanAdapter.notifyItemChanged(chanIndex + 1);
                                        chanAdapter.notifyItemChanged(chanIndex);
                                        chanList.scrollToCenter(chanIndex);
                                    } else {
                                        // At the top, focus wraps to the last channel; for
                                        // example, with 20 channels, chanIndex 0 becomes 19. The
                                        // jump uses scrollToPosition rather than scrollToCenter.
                                        chanIndex = (provinceMode != PROVINCE_MODE_NORMAL ? currentGroup : provinces.get(provIndex)).channels.size() - 1;
                                        chanAdapter.notifyItemChanged(0);
                                        chanAdapter.notifyItemChanged(chanIndex);
                                        chanList.getLayoutManager().scrollToPosition(chanIndex);
                                    }
                                } else if (navLevel == NAV_LEVEL_DAY) {
                                    // Day tabs do not wrap: they stop at 0 here and at 8 on DOWN.
                                    if (tabIndex > 0) {
                                        tabIndex--;
                                        tabAdapter.notifyItemChanged(tabIndex + 1);
                                        tabAdapter.notifyItemChanged(tabIndex);
                                    }
                                } else if (navLevel == NAV_LEVEL_PROGRAM) {
                                    // Program rows stop at the first row and do not wrap.
                                    if (progIndex > 0) {
                                        progIndex--;
                                        progAdapter.notifyItemChanged(progIndex + 1);
                                        progAdapter.notifyItemChanged(progIndex);
                                        progList.scrollToCenter(progIndex);
                                    }
                                } else if (navLevel == NAV_LEVEL_CC) {
                                    // Switching the CC group swaps its channels into the last
                                    // group and rebuilds the channel list. Only the group last
                                    // left with LEFT (savedCcIndex) keeps the stored province/channel
                                    // selection. Any other group gets province -1 and channel 0.
                                    if (ccIndex > 0) {
                                        ccIndex--;
                                        ccList.scrollToCenter(ccIndex);
                                        ccAdapter.notifyDataSetChanged();
                                        currentGroup = ccGroups.get(ccIndex);
                                        // A grid group without a channel list leaves ccIndex moved
                                        // but the channel column unchanged.
                                        if (currentGroup.channels != null) {
                                            provinces.get(provinces.size() - 1).channels = currentGroup.channels;
                                            if (ccIndex != savedCcIndex) {
                                                ChannelGroupList.selectedProvince = -1;
                                                ChannelGroupList.selectedChannel = 0;
                                            } else {
                                                ChannelGroupList.selectedProvince = provIndex;
                                                ChannelGroupList.selectedChannel = savedCcChannel;
                                            }
                                            // Each group gets a new adapter. chanIndex and
                                            // tabIndex go back to 0, so refreshPrograms loads day
                                            // 0 of that group's first channel.
                                            chanAdapter = new TelecastCellAdapter(context, currentGroup);
                                            chanAdapter.favoriteListener = i -> toggleFavorite(i);
                                            chanList.setAdapter(chanAdapter);
                                            chanIndex = 0;
                                            tabIndex = 0;
                                            showChannelList();
                                            scheduleDismiss();
                                            refreshPrograms();
                                            if (popupView != null) {
                                                popupView.requestFocus();
                                            }
                                        }
                                    }
                                }
                                return true;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                if (navLevel == NAV_LEVEL_PROVINCE) {
                                    if (provIndex < provinces.size() - 1) {
                                        provIndex++;
                                        provAdapter.notifyItemChanged(provIndex - 1);
                                        provAdapter.notifyItemChanged(provIndex);
                                        provList.scrollToCenter(provIndex);
                                        if (provinceMode == PROVINCE_MODE_NORMAL) {
                                            if (provinces.get(provIndex).name.equals("全国省份")) {
                                                enterCcMode();
                                            }
                                        } else if (!provinces.get(provIndex).name.equals("全国省份")) {
                                            exitCcMode();
                                        }
                                    }
                                } else if (navLevel == NAV_LEVEL_CHANNEL) {
                                    // The limit is the channel count of the group on screen,
                                    // currentGroup in grid mode and provinces.get(provIndex)
                                    // otherwise. Past the end, focus wraps to 0.
                                    if (chanIndex < (provinceMode != PROVINCE_MODE_NORMAL ? currentGroup : provinces.get(provIndex)).channels.size() - 1) {
                                        chanIndex++;
                                        chanAdapter.notifyItemChanged(chanIndex - 1);
                                        chanAdapter.notifyItemChanged(chanIndex);
                                        chanList.scrollToCenter(chanIndex);
                                    } else {
                                        chanIndex = 0;
                                        chanAdapter.notifyItemChanged((provinceMode != PROVINCE_MODE_NORMAL ? currentGroup : provinces.get(provIndex)).channels.size() - 1);
                                        chanAdapter.notifyItemChanged(chanIndex);
                                        chanList.getLayoutManager().scrollToPosition(0);
                                    }
                                } else if (navLevel == NAV_LEVEL_DAY) {
                                    // Tabs 0 to 8 exist, so DOWN stops at 8.
                                    if (tabIndex < 8) {
                                        tabIndex++;
                                        tabAdapter.notifyItemChanged(tabIndex - 1);
                                        tabAdapter.notifyItemChanged(tabIndex);
                                    }
                                } else if (navLevel == NAV_LEVEL_PROGRAM) {
                                    // Stops at the last row of the focused day's schedule, with no
                                    // wrap.
                                    if (progIndex < (provinceMode != PROVINCE_MODE_NORMAL ? currentGroup : provinces.get(provIndex)).channels.get(chanIndex).schedule.get(tabIndex).size() - 1) {
                                        progIndex++;
                                        progAdapter.notifyItemChanged(progIndex - 1);
                                        progAdapter.notifyItemChanged(progIndex);
                                        progList.scrollToCenter(progIndex);
                                    }
                                } else if (navLevel == NAV_LEVEL_CC) {
                                    // Same as UP in the grid but one cell forward, stopping at the
                                    // last group.
                                    if (ccIndex < ccGroups.size() - 1) {
                                        ccIndex++;
                                        ccList.scrollToCenter(ccIndex);
                                        ccAdapter.notifyDataSetChanged();
                                        currentGroup = ccGroups.get(ccIndex);
                                        if (currentGroup.channels != null) {
                                            provinces.get(provinces.size() - 1).channels = currentGroup.channels;
                                            if (ccIndex != savedCcIndex) {
                                                ChannelGroupList.selectedProvince = -1;
                                                ChannelGroupList.selectedChannel = 0;
                                            } else {
                                                ChannelGroupList.selectedProvince = provIndex;
                                                ChannelGroupList.selectedChannel = savedCcChannel;
                                            }
                                            chanAdapter = new TelecastCellAdapter(context, currentGroup);
                                            chanAdapter.favoriteListener = i -> toggleFavorite(i);
                                            chanList.setAdapter(chanAdapter);
                                            chanIndex = 0;
                                            tabIndex = 0;
                                            showChannelList();
                                            scheduleDismiss();
                                            refreshPrograms();
                                            if (popupView != null) {
                                                popupView.requestFocus();
                                            }
                                        }
                                    }
                                }
                                return true;
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                // LEFT steps one level back: grid to group column, programs to day
                                // tabs, and day tabs to channels. From channels it goes to the
                                // grid in grid mode or to the group column in normal mode.
                                if (navLevel == NAV_LEVEL_CC) {
                                    // Remembered so that moving back onto this grid cell keeps the
                                    // stored selection (see UP and DOWN). exitCcMode and showPopup
                                    // also use it to reopen the cell.
                                    savedCcIndex = ccIndex;
                                    navLevel = NAV_LEVEL_PROVINCE;
                                    if (provAdapter != null) {
                                        provAdapter.notifyDataSetChanged();
                                    }
                                    if (ccAdapter != null) {
                                        ccAdapter.notifyDataSetChanged();
                                    }
                                    provList.setVisibility(View.VISIBLE);
                                    provList.scrollToCenter(provIndex);
                                } else if (navLevel == NAV_LEVEL_PROGRAM) {
                                    navLevel = NAV_LEVEL_DAY;
                                    tabAdapter.notifyItemChanged(tabIndex);
                                    progAdapter.notifyItemChanged(progIndex);
                                } else if (navLevel == NAV_LEVEL_DAY) {
                                    navLevel = NAV_LEVEL_CHANNEL;
                                    chanAdapter.notifyItemChanged(chanIndex);
                                    tabAdapter.notifyItemChanged(tabIndex);
                                    chanList.scrollToCenter(chanIndex);
                                    if (provinceMode == PROVINCE_MODE_NORMAL) {
                                        positionListener.onPositionSelected(provIndex, chanIndex);
                                    }
                                } else if (provinceMode != PROVINCE_MODE_NORMAL) {
                                    savedCcChannel = chanIndex;
                                    navLevel = NAV_LEVEL_CC;
                                    if (ccAdapter != null) {
                                        ccAdapter.notifyDataSetChanged();
                                    }
                                    if (chanAdapter != null) {
                                        chanAdapter.notifyDataSetChanged();
                                    }
                                    ccList.scrollToCenter(ccIndex);
                                } else if (navLevel == NAV_LEVEL_CHANNEL) {
                                    if (backPanel.isShown()) {
                                        showChannelList();
                                    } else {
                                        navLevel--;
                                        chanAdapter.notifyItemChanged(chanIndex);
                                        provAdapter.notifyItemChanged(provIndex);
                                        provList.scrollToCenter(provIndex);
                                    }
                                }
                                return true;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                // From the group column, RIGHT opens the synthetic group's grid or
                                // moves into a real group that has at least one channel. An empty
                                // group keeps focus where it is.
                                if (navLevel == NAV_LEVEL_PROVINCE) {
                                    ChannelGroup group = provinces.get(provIndex);
                                    // enterCcMode leaves provinceMode at PROVINCE_MODE_NORMAL when there are
                                    // no config groups, and in that case it removes this entry. So
                                    // focus only moves to the grid when the mode actually changed.
                                    if (group.name.equals("全国省份")) {
                                        enterCcMode();
                                        if (provinceMode != PROVINCE_MODE_NORMAL) {
                                            navLevel = NAV_LEVEL_CC;
                                            if (ccAdapter != null) {
                                                ccAdapter.notifyDataSetChanged();
                                            }
                                            positionListener.onPositionSelected(provIndex, chanIndex);
                                            return true;
                                        }
                                        return true;
                                    }
                                    ArrayList<Channel2> channels = group.channels;
                                    if (channels != null && channels.size() != 0) {
                                        navLevel++;
                                        // chanIndex may belong to another group, so it resets to 0
                                        // when out of range for this one.
                                        if (chanIndex < 0 || chanIndex >= provinces.get(provIndex).channels.size()) {
                                            chanIndex = 0;
                                        }
                                        provAdapter.notifyItemChanged(provIndex);
                                        chanAdapter.notifyItemChanged(chanIndex);
                                        chanList.scrollToCenter(chanIndex);
                                        if (provinceMode == PROVINCE_MODE_NORMAL) {
                                            positionListener.onPositionSelected(provIndex, chanIndex);
                                        }
                                    }
                                } else {
                                    // From the grid, RIGHT opens the focused grid group in the
                                    // channel column. It works like OK in the grid but leaves
                                    // playedInCc and keyHeld unchanged.
                                    if (navLevel == NAV_LEVEL_CC) {
                                        navLevel = NAV_LEVEL_CHANNEL;
                                        provinceMode = PROVINCE_MODE_CC;
                                        currentGroup = ccGroups.get(ccIndex);
                                        provinces.get(provinces.size() - 1).channels = currentGroup.channels;
                                        chanAdapter = new TelecastCellAdapter(context, currentGroup);
                                        chanAdapter.favoriteListener = i -> toggleFavorite(i);
                                        chanList.setAdapter(chanAdapter);
                                        // Reopens the group at the channel last focused in CC
                                        // mode, clamped to the group size, and starts at day tab 0.
                                        int size = currentGroup.channels.size();
                                        chanIndex = savedCcChannel >= size ? size - 1 : savedCcChannel;
                                        tabIndex = 0;
                                        showChannelList();
                                        scheduleDismiss();
                                        if (ccAdapter != null) {
                                            ccAdapter.notifyDataSetChanged();
                                        }
                                        refreshPrograms();
                                        if (popupView != null) {
                                            popupView.requestFocus();
                                        }
                                        return true;
                                    }
                                    // With the show-back setting on, the first RIGHT opens the
                                    // program panel in place of the group column, and a second
                                    // RIGHT moves to the day tabs. With it off, RIGHT opens the
                                    // panel beside the group column and hides both buttons, while
                                    // focus stays at channel level.
                                    if (navLevel == NAV_LEVEL_CHANNEL) {
                                        if (MySettings.get().isShowback()) {
                                            if (!backPanel.isShown()) {
                                                refreshPrograms();
                                                backPanel.setVisibility(View.VISIBLE);
                                                closeButton.setVisibility(View.VISIBLE);
                                                openButton.setVisibility(View.GONE);
                                                provList.setVisibility(View.GONE);
                                            } else {
                                                navLevel++;
                                                chanAdapter.notifyItemChanged(chanIndex);
                                                tabAdapter.notifyItemChanged(tabIndex);
                                            }
                                        } else {
                                            refreshPrograms();
                                            backPanel.setVisibility(View.VISIBLE);
                                            closeButton.setVisibility(View.GONE);
                                            openButton.setVisibility(View.GONE);
                                            provList.setVisibility(View.VISIBLE);
                                        }
                                    } else if (navLevel == NAV_LEVEL_DAY
                                            && (provinceMode != PROVINCE_MODE_NORMAL ? currentGroup : provinces.get(provIndex)).channels.get(chanIndex).schedule.size() >= 9) {
                                        // Programs are entered only when the channel's schedule
                                        // holds at least 9 days, which covers tabs 0 to 8.
                                        navLevel++;
                                        tabAdapter.notifyItemChanged(tabIndex);
                                        progAdapter.notifyItemChanged(progIndex);
                                        progList.scrollToCenter(progIndex);
                                        if (progIndex == 0) {
                                            progList.getLayoutManager().scrollToPosition(0);
                                        }
                                    }
                                }
                                return true;
                            // CENTER leaves the switch and, like ENTER, runs the OK handling
                            // below.
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                                break;
                            default:
                                return false;
                        }
                    }
                    // OK in the grid opens the focused group at its saved channel and marks that
                    // the user acted in grid mode. It sets keyHeld without starting the ticker, so
                    // neither this press nor its repeats also play. Its ACTION_UP clears keyHeld.
                    if (navLevel == NAV_LEVEL_CC) {
                        navLevel = NAV_LEVEL_CHANNEL;
                        provinceMode = PROVINCE_MODE_CC;
                        playedInCc = 1;
                        currentGroup = ccGroups.get(ccIndex);
                        provinces.get(provinces.size() - 1).channels = currentGroup.channels;
                        chanAdapter = new TelecastCellAdapter(context, currentGroup);
                        chanAdapter.favoriteListener = i -> toggleFavorite(i);
                        chanList.setAdapter(chanAdapter);
                        int size = currentGroup.channels.size();
                        chanIndex = savedCcChannel >= size ? size - 1 : savedCcChannel;
                        tabIndex = 0;
                        showChannelList();
                        scheduleDismiss();
                        if (ccAdapter != null) {
                            ccAdapter.notifyDataSetChanged();
                        }
                        refreshPrograms();
                        keyHeld = true;
                        if (popupView != null) {
                            popupView.requestFocus();
                        }
                        return true;
                    }
                    // Records where OK was pressed. In grid mode the channel becomes
                    // savedCcChannel and playedInCc becomes 1, so closing the panel later returns
                    // to this grid group.
                    if (provinceMode != PROVINCE_MODE_NORMAL) {
                        savedCcChannel = chanIndex;
                        playedInCc = 1;
                    } else {
                        playedInCc = 0;
                    }
                    // Only the first ACTION_DOWN starts the ticker; auto-repeated downs while OK
                    // is held do nothing.
                    if (!keyHeld) {
                        keyHeld = true;
                        handler.post(ticker);
                    }
                    return true;
                }
                // The heavier reloads run once, on release of UP, DOWN or RIGHT, rather than on
                // every repeat. At group level that is the channel column; at channel or day level
                // it is the program column.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                            || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (navLevel == NAV_LEVEL_PROVINCE) {
                            loadChannels();
                        } else if (navLevel >= NAV_LEVEL_CHANNEL && navLevel <= NAV_LEVEL_DAY) {
                            // At channel level tabIndex goes to today (6). It keeps savedTab only
                            // when ChannelGroupList.restoring is set and the channel is
                            // ChannelGroupList.selectedChannel. With restoring off, the result is
                            // always 6.
                            if (navLevel == NAV_LEVEL_CHANNEL) {
                                if (chanIndex != ChannelGroupList.selectedChannel) {
                                    tabIndex = 6;
                                } else {
                                    tabIndex = savedTab;
                                }
                            }
                            if (navLevel == NAV_LEVEL_CHANNEL && !ChannelGroupList.restoring) {
                                tabIndex = 6;
                            }
                            tabAdapter.notifyDataSetChanged();
                            refreshPrograms();
                        }
                        return true;
                    }
                    // Releasing OK clears keyHeld. The ticker notices on its next run and handles
                    // the short press, unless the long-press branch already ran.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        keyHeld = false;
                        return true;
                    }
                }
                return false;
            });
            // Touch equivalent of the first RIGHT at channel level with show-back on.
            openButton.setOnClickListener(v -> {
                refreshPrograms();
                backPanel.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                openButton.setVisibility(View.GONE);
                provList.setVisibility(View.GONE);
            });
            // These listener classes receive the panel itself and work on its public fields.
            closeButton.setOnClickListener(new CloseButtonListener(this));
            provList.setOnItemClickListener(new ProvinceListListener(this));
            chanList.setOnItemClickListener(new ChannelListListener(this));
            progList.setOnItemClickListener(new ProgramListListener(this));
        } catch (Throwable t) {
            // sneakyThrow rethrows t unchanged, checked exceptions included, without the
            // constructor declaring them.
            throw sneakyThrow(t);
        }
    }

    public static void openPanel(PlayerActivity activity) {
        activity.openChannelPanel();
    }

    /**
     * Each call restarts a 10 s countdown: the first call creates the dismiss task, and later ones
     * cancel the pending task before posting again. popup must exist by the time the task runs.
     */
    public final void scheduleDismiss() {
        if (dismissTask == null) {
            dismissTask = () -> popup.dismiss();
        } else {
            handler.removeCallbacks(dismissTask);
        }
        handler.postDelayed(dismissTask, 10000L);
    }

    /**
     * Toggles the favorite state of channel n of provinces.get(provIndex). It keeps the first
     * group's channel list and the stored setting in step, and shows a toast naming the channel.
     */
    public final void toggleFavorite(int n) {
        ChannelGroup group = provinces.get(provIndex);
        // The literal comparison means a null password returns early as well as a non-empty one.
        if (!"".equals(group.password)) {
            return;
        }
        Channel2 channel = group.channels.get(n);
        if (MySettings.get().isChannelFavored(channel)) {
            // Group 0's channel list gains or loses the channel together with the stored setting
            // change.
            provinces.get(0).channels.remove(channel);
            MySettings.get().setFavoredChannel(channel, false);
            Toasts.INSTANCE.show(channel.name + "已取消收藏");
        } else {
            provinces.get(0).channels.add(channel);
            MySettings.get().setFavoredChannel(channel, true);
            Toasts.INSTANCE.show(channel.name + "已收藏");
        }
        channel.hasEpg = !channel.hasEpg;
        // Redraws only cell n.
        chanAdapter.notifyItemRangeChanged(n, 1);
    }

    /**
     * Switches to the channel-list layout: the program panel is hidden, and the group column and
     * openButton are shown.
     */
    public void showChannelList() {
        this.openButton.setVisibility(View.VISIBLE);
        this.provList.setVisibility(View.VISIBLE);
        this.backPanel.setVisibility(View.GONE);
        this.closeButton.setVisibility(View.GONE);
    }

    /**
     * Fills the program column for day tabIndex of the focused channel. In grid mode the lookup
     * uses a one-element list holding currentGroup at index 0. Any missing piece shows the empty
     * text in place of the list: negative chanIndex, no group, no channel list, a channel out of
     * range, or fewer than tabIndex + 1 days.
     */
    public void refreshPrograms() {
        if (chanIndex < 0) {
            progList.setVisibility(View.GONE);
            emptyText.setText("暂无节目信息");
            emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutSizes.textSize);
            emptyText.setVisibility(View.VISIBLE);
            return;
        }
        ArrayList<ChannelGroup> groups;
        int groupIdx;
        if (provinceMode != PROVINCE_MODE_NORMAL) {
            groups = new ChannelGroupList();
            if (currentGroup != null) {
                groups.add(currentGroup);
            }
            groupIdx = 0;
        } else {
            groups = provinces;
            groupIdx = provIndex;
        }
        int idx = tabIndex;
        if (groupIdx < groups.size() && groups.get(groupIdx).channels != null && chanIndex < groups.get(groupIdx).channels.size() && groups.get(groupIdx).channels.get(chanIndex).schedule.size() > idx) {
            currentProgram = groups.get(groupIdx).channels.get(chanIndex).schedule.get(idx);
            ArrayList<String> urls;
            if (provinceMode != PROVINCE_MODE_NORMAL) {
                if (currentGroup != null && currentGroup.channels != null) {
                    urls = currentGroup.channels.get(chanIndex).urls;
                } else {
                    urls = null;
                }
            } else {
                urls = provinces.get(provIndex).channels.get(chanIndex).urls;
            }
            // A channel whose first URL passes AppInitializer.checkUrl marks this day's EpgList as
            // checked.
            if (urls != null && urls.size() > 0 && AppInitializer.checkUrl(urls.get(0))) {
                currentProgram.checked = true;
            }
            boolean noPrograms;
            if (provinceMode != PROVINCE_MODE_NORMAL) {
                noPrograms = currentGroup != null && currentGroup.channels != null
                        && currentGroup.channels.get(chanIndex).schedule.size() < 1;
            } else {
                noPrograms = provinces.get(provIndex).channels.get(chanIndex).schedule.size() < 1;
            }
            if (noPrograms) {
                progList.setVisibility(View.GONE);
                emptyText.setText("暂无节目信息");
                emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutSizes.textSize);
                emptyText.setVisibility(View.VISIBLE);
                return;
            }
            if (progList.getVisibility() != View.VISIBLE) {
                progList.setVisibility(View.VISIBLE);
            }
            emptyText.setVisibility(View.GONE);
            // Tab cells are redrawn because the focused day may have changed.
            tabAdapter.notifyDataSetChanged();
            ArrayList<Channel2> channels;
            if (provinceMode != PROVINCE_MODE_NORMAL) {
                if (currentGroup == null || currentGroup.channels == null) {
                    return;
                }
                channels = currentGroup.channels;
            } else {
                channels = provinces.get(provIndex).channels;
            }
            Channel2 channel = channels.get(chanIndex);
            // A fresh ProgramAdapter is built on every call.
            progAdapter = new ProgramAdapter(context, channel);
            progList.setAdapter(progAdapter);
            // On today's tab the row is the one currentIndex() returns, and on any other tab it is
            // row 0. While ChannelGroupList.restoring is set and this is savedTab, savedProg is
            // used instead.
            if (tabIndex == 6) {
                if (!ChannelGroupList.restoring || tabIndex != savedTab) {
                    progIndex = currentProgram.currentIndex();
                } else {
                    progIndex = savedProg;
                }
            } else {
                if (!ChannelGroupList.restoring || tabIndex != savedTab) {
                    progIndex = 0;
                } else {
                    progIndex = savedProg;
                }
            }
            // Scrolls so the row sits near the middle. Example: progIndex 10 with visibleCount 9
            // scrolls to 6 (9 / 2 is 4), while progIndex 2 clamps to 0.
            int maxScroll = Math.max(0, progIndex - LayoutSizes.visibleCount / 2);
            progList.getLayoutManager().scrollToPosition(maxScroll);
            return;
        }
        progList.setVisibility(View.GONE);
        emptyText.setText("暂无节目信息");
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutSizes.textSize);
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the channel column for provIndex, and does nothing in grid mode, where the grid
     * code sets the adapter. Focus starts at the playing channel when this is the playing group,
     * otherwise at 0.
     */
    public void loadChannels() {
        if (provinceMode == PROVINCE_MODE_NORMAL) {
            if (provIndex == ChannelGroupList.selectedProvince) {
                chanIndex = ChannelGroupList.selectedChannel;
            } else {
                chanIndex = 0;
            }
            currentGroup = provinces.get(provIndex);
            // A group with a null channel list leaves the previous adapter in place.
            if (currentGroup.channels != null) {
                // A password-protected group shows one placeholder cell in place of its channels,
                // while currentGroup still points at the real group.
                if (!currentGroup.password.isEmpty()) {
                    ChannelGroup temp = new ChannelGroup();
                    Channel2 warning = new Channel2();
                    warning.name = "请输入密码";
                    warning.number = "*";
                    temp.channels.add(warning);
                    chanAdapter = new TelecastCellAdapter(context, temp);
                } else {
                    chanAdapter = new TelecastCellAdapter(context, currentGroup);
                }
                chanList.setAdapter(chanAdapter);
                TelecastHotfix.preloadAllBenchMark(provinces);
                // Puts the focused channel about five rows down: chanIndex 10 scrolls to 6, and
                // chanIndex 3 scrolls to 0.
                int maxScroll = Math.max(0, chanIndex - 4);
                chanList.getLayoutManager().scrollToPosition(maxScroll);
                chanAdapter.favoriteListener = i -> toggleFavorite(i);
            }
        }
    }

    public boolean isPopupShowing() {
        return popup != null && popup.isShowing();
    }

    /**
     * Reloads focus from the playing group and channel in ChannelGroupList and rebuilds the group
     * and channel adapters. It is skipped in grid mode. Exceptions are printed and swallowed,
     * which can leave the state partly updated.
     */
    public void restoreSelection() {
        if (provinceMode != PROVINCE_MODE_NORMAL) {
            return;
        }
        if (provinces == null) {
            return;
        }
        try {
            // A stored group index past the end falls back to group 1, or to 0 when only one group
            // exists, with channel 0. Example: 5 groups and selectedProvince 7 gives 1.
            if (ChannelGroupList.selectedProvince >= provinces.size()) {
                if (provinces.size() > 1) {
                    ChannelGroupList.selectedProvince = 1;
                } else {
                    ChannelGroupList.selectedProvince = 0;
                }
                ChannelGroupList.selectedChannel = 0;
            }
            navLevel = NAV_LEVEL_CHANNEL;
            provIndex = ChannelGroupList.selectedProvince;
            chanIndex = ChannelGroupList.selectedChannel;
            tabIndex = savedTab;
            progIndex = savedProg;
            currentGroup = provinces.getCurrentGroup();
            currentProgram = provinces.getCurrentProgram();
            provAdapter = new GroupAdapter(context, provinces);
            provList.setAdapter(provAdapter);
            loadChannels();
            int provScroll = Math.max(0, provIndex - 4);
            provList.getLayoutManager().scrollToPosition(provScroll);

            int chanScroll = Math.max(0, chanIndex - 4);
            chanList.getLayoutManager().scrollToPosition(chanScroll);
            // Click on a group. The synthetic group opens the grid, leaving it closes the grid,
            // and any other group reloads the channel column. A click always clears playedInCc
            // unless it lands on the synthetic group.
            provAdapter.onItemSelected = i -> {
                int oldIndex = provIndex;
                provIndex = i;
                if (provinceMode != PROVINCE_MODE_NORMAL) {
                    if (provinces.get(i).name.equals("全国省份")) {
                        showChannelList();
                        scheduleDismiss();
                        return;
                    } else {
                        exitCcMode();
                    }
                } else {
                    if (provinces.get(i).name.equals("全国省份")) {
                        enterCcMode();
                        showChannelList();
                        scheduleDismiss();
                        return;
                    }
                }
                if (ccShown) {
                    ccShown = false;
                    if (ccList != null) {
                        ccList.setVisibility(View.GONE);
                    }
                    if (ccDivider != null) {
                        ccDivider.setVisibility(View.GONE);
                    }
                }
                playedInCc = 0;
                provAdapter.notifyItemChanged(oldIndex);
                provAdapter.notifyItemChanged(provIndex);
                loadChannels();
                showChannelList();
                scheduleDismiss();
            };
            // Replaces the listener that loadChannels set, so a favorite change by touch also
            // restarts the dismiss timer.
            chanAdapter.favoriteListener = i -> {
                toggleFavorite(i);
                scheduleDismiss();
            };
            showChannelList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the panel, creating the PopupWindow on first use, and then restores focus. Focus goes
     * to the grid group when the last play was in grid mode, and otherwise to the playing group
     * and channel.
     */
    public void showPopup() {
        View parentView;
        if (popup != null) {
            parentView = popupView;
        } else {
            // WRAP_CONTENT width and full height at the left edge. The window is focusable, so
            // popupView gets key events, and it is also outside-touchable and unclipped.
            popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setFocusable(true);
            popup.setOutsideTouchable(true);
            popup.setClippingEnabled(false);
            popup.update();
            // On every close the listener leaves grid mode, which stores the grid selection if OK
            // was pressed there. It then cancels the timer, reloads the selection and reports the
            // close to the activity.
            popup.setOnDismissListener(() -> {
                if (provinceMode != PROVINCE_MODE_NORMAL) {
                    exitCcMode();
                }
                handler.removeCallbacks(dismissTask);
                restoreSelection();
                PlayerActivity.onPanelClosed(((PlayerActivity.PanelCallback) playerCallback).activity);
            });
            parentView = mainView;
        }
        popup.showAtLocation(parentView, Gravity.START, 0, 0);
        if (MySettings.get().isShowback()) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }
        // firstShow picks the starting level: the group column, or the channel column when the
        // last play was in grid mode.
        if (firstShow) {
            if (playedInCc == 0) {
                navLevel = NAV_LEVEL_PROVINCE;
            } else {
                navLevel = NAV_LEVEL_CHANNEL;
            }
        } else {
            navLevel = -1;
        }
        // Focus restarts at the playing group and channel.
        chanIndex = ChannelGroupList.selectedChannel;
        provIndex = ChannelGroupList.selectedProvince;
        // If grid mode is still set from before, the channel column shows
        // provinces.get(provIndex), and grid mode ends unless provIndex is the synthetic last
        // group.
        if (provinceMode != PROVINCE_MODE_NORMAL) {
            if (provinces != null) {
                currentGroup = provinces.get(provIndex);
                chanAdapter = new TelecastCellAdapter(context, currentGroup);
                chanAdapter.favoriteListener = i -> toggleFavorite(i);
                chanList.setAdapter(chanAdapter);
                if (provIndex != provinces.size() - 1) {
                    provinceMode = PROVINCE_MODE_NORMAL;
                }
            }
        }
        chanAdapter.notifyItemChanged(chanIndex);
        scheduleDismiss();

        // 上次在"全国省份"中播放过时，重新进入该分组
        boolean restoreCc;
        // restoreCc is decided per case. In normal mode it holds only if OK was pressed in grid
        // mode and the playing group is the last one. In grid mode after such a play the same test
        // applies, and playedInCc then goes to 0. In grid mode with no play it always holds.
        if (provinceMode == PROVINCE_MODE_NORMAL) {
            restoreCc = playedInCc != 0 && provinces != null
                    && ChannelGroupList.selectedProvince == provinces.size() - 1;
        } else if (playedInCc != 0) {
            restoreCc = provinces != null && ChannelGroupList.selectedProvince == provinces.size() - 1;
            if (restoreCc) {
                playedInCc = 0;
            }
        } else {
            restoreCc = true;
        }
        if (restoreCc && provinces != null) {
            int last = provinces.size() - 1;
            // Reopens the grid only when nothing was played in grid mode or the playing group is
            // the synthetic one.
            if (playedInCc == 0 || ChannelGroupList.selectedProvince == last) {
                enterCcMode();
                // ccGroups stays null when enterCcMode has never found config groups. In that case
                // the panel falls back to normal mode.
                if (ccGroups != null) {
                    navLevel = NAV_LEVEL_CHANNEL;
                    provinceMode = PROVINCE_MODE_CC;
                    provIndex = last;
                    provList.scrollToCenter(last);
                    if (provAdapter != null) {
                        provAdapter.notifyDataSetChanged();
                    }
                    // savedCcIndex overrides the cell that enterCcMode chose.
                    ccIndex = savedCcIndex;
                    currentGroup = ccGroups.get(savedCcIndex);
                    provinces.get(provinces.size() - 1).channels = currentGroup.channels;
                    ccList.scrollToCenter(savedCcIndex);
                    if (ccAdapter != null) {
                        ccAdapter.notifyDataSetChanged();
                    }
                    chanAdapter = new TelecastCellAdapter(context, currentGroup);
                    chanAdapter.favoriteListener = i -> toggleFavorite(i);
                    chanList.setAdapter(chanAdapter);
                    // savedCcChannel is set to the same channel, clamped to the group size, so later
                    // LEFT/ENTER/RIGHT in this group start from it.
                    int size = currentGroup.channels.size();
                    int selected = ChannelGroupList.selectedChannel;
                    // Example: a group of 5 channels with selectedChannel 7 gives 4, while
                    // selectedChannel 2 stays 2.
                    savedCcChannel = chanIndex = selected >= size ? size - 1 : selected;
                    tabIndex = 0;
                    chanList.scrollToCenter(chanIndex);
                    showChannelList();
                    scheduleDismiss();
                    refreshPrograms();
                } else {
                    playedInCc = 0;
                    provinceMode = PROVINCE_MODE_NORMAL;
                }
            } else {
                playedInCc = 0;
                provinceMode = PROVINCE_MODE_NORMAL;
            }
        }
        // Final focus and centering on the channel column, for whichever group ended up shown.
        if (chanList != null && chanIndex >= 0) {
            chanList.setCurrentFocusPosition(chanIndex);
            chanList.scrollToCenter(chanIndex);
        }
    }

    /**
     * Opens the grid of AppConfig.provinceGroups. When there are none, the trailing "全国省份" entry is
     * removed and provIndex is clamped, so provinces.size() - 1 then points at a real group.
     */
    public void enterCcMode() {
        int idx = 1;
        if (provinces != null) {
            for (int i = 1; i < provinces.size() - 1; i++) {
                if (provinces.get(i).channels != null) {
                    idx += provinces.get(i).channels.size();
                }
            }
        }
        ChannelGroupList configGroups = AppConfig.provinceGroups;
        // With config groups present, this shows the grid and snapshots the playing selection. It
        // then loads a grid group into the synthetic last entry and the channel column.
        if (configGroups != null && configGroups.size() > 0) {
            ccGroups = configGroups;
            if (ccAdapter == null) {
                // A 4-column grid layout manager, built once together with the adapter; style 1 is
                // set on that adapter.
                GridLayoutManager glm = new GridLayoutManager(this.context, null, 0, 0);
                glm.setSpanCount(4);
                ccList.setLayoutManager(glm);
                GroupAdapter adapter = new GroupAdapter(context, ccGroups);
                adapter.style = 1;
                ccAdapter = adapter;
                ccList.setAdapter(adapter);
            }

            ViewGroup.LayoutParams lp = ccList.getLayoutParams();
            // 100 dp converted to pixels: a density of 2.0 gives 200.
            lp.width = (int) (context.getResources().getDisplayMetrics().density * 100.0f);
            ccList.setLayoutParams(lp);

            if (ccList != null) {
                ccList.setVisibility(View.VISIBLE);
                // The grid is made non-focusable so keys stay with popupView; exitCcMode makes it
                // focusable again.
                ccList.setFocusable(false);
            }
            if (ccDivider != null) {
                ccDivider.setVisibility(View.VISIBLE);
            }
            ccOffset = 0;
            ccShown = true;
            // Snapshot of the playing group and channel, which exitCcMode restores if nothing is
            // played in grid mode.
            savedProvince = ChannelGroupList.selectedProvince;
            savedChannel = ChannelGroupList.selectedChannel;
            provinceMode = PROVINCE_MODE_CC;
            if (provAdapter != null) {
                provAdapter.notifyDataSetChanged();
            }
            if (ccAdapter != null) {
                ccAdapter.notifyDataSetChanged();
            }
            // After a grid play, the saved cell and channel are reopened; otherwise cell 0 and
            // channel 0. savedCcChannel is not clamped here.
            if (playedInCc != 0) {
                ccIndex = savedCcIndex;
                currentGroup = ccGroups.get(ccIndex);
                if (ccList != null) {
                    ccList.scrollToCenter(ccIndex);
                    if (ccAdapter != null) {
                        ccAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                ccIndex = 0;
                currentGroup = ccGroups.get(0);
                if (ccList != null) {
                    ccList.scrollToCenter(0);
                    if (ccAdapter != null) {
                        ccAdapter.notifyDataSetChanged();
                    }
                }
            }
            // The synthetic last entry now shares the grid group's channel list.
            provinces.get(provinces.size() - 1).channels = currentGroup.channels;
            chanAdapter = new TelecastCellAdapter(context, currentGroup);
            chanAdapter.favoriteListener = i -> toggleFavorite(i);
            chanList.setAdapter(chanAdapter);
            if (playedInCc != 0) {
                chanIndex = savedCcChannel;
            } else {
                chanIndex = 0;
            }
            tabIndex = 0;
            // hookEpg runs on the focused channel, and an empty schedule gets one EpgList so
            // refreshPrograms finds a day 0.
            if (currentGroup != null && currentGroup.channels != null && chanIndex < currentGroup.channels.size()) {
                Channel2 ch = currentGroup.channels.get(chanIndex);
                TelecastHotfix.hookEpg(ch);
                if (ch.schedule.isEmpty()) {
                    ch.schedule.add(new EpgList());
                }
            }
            showChannelList();
            scheduleDismiss();
            refreshPrograms();
            if (handler != null) {
                // refreshPrograms runs again 5 s later, using whatever state the panel has then.
                // Nothing cancels it on leaving grid mode.
                handler.postDelayed(this::refreshPrograms, 5000L);
            }
            if (popupView != null) {
                popupView.requestFocus();
            }
            return;
        }
        // With no config groups, the synthetic entry is dropped if it is still last, and provIndex
        // is pulled back into range. Example: 10 groups with provIndex 9 leave 9 groups and
        // provIndex 8.
        if (provinces != null) {
            int end = provinces.size();
            if (end > 0) {
                end--;
                if (provinces.get(end).name.equals("全国省份")) {
                    provinces.remove(end);
                    if (provIndex >= provinces.size()) {
                        provIndex = provinces.size() - 1;
                    }
                }
            }
        }
        if (provAdapter != null) {
            provAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the grid and returns to normal mode at group level. If OK was pressed in grid mode,
     * the playing selection becomes the synthetic group with savedCcChannel. Otherwise it becomes
     * the snapshot taken by enterCcMode.
     */
    public void exitCcMode() {
        if (ccList != null) {
            ccList.setVisibility(View.GONE);
        }
        if (ccList != null) {
            ccList.setFocusable(true);
        }
        if (ccDivider != null) {
            ccDivider.setVisibility(View.GONE);
        }
        ccShown = false;
        provinceMode = PROVINCE_MODE_NORMAL;
        if (playedInCc != 0) {
            savedCcIndex = ccIndex;
            ChannelGroupList.selectedProvince = provinces.size() - 1;
            ChannelGroupList.selectedChannel = savedCcChannel;
        } else {
            ChannelGroupList.selectedProvince = savedProvince;
            ChannelGroupList.selectedChannel = savedChannel;
        }
        navLevel = NAV_LEVEL_PROVINCE;
        provinceMode = PROVINCE_MODE_NORMAL;
        if (provAdapter != null) {
            provAdapter.notifyDataSetChanged();
        }
        if (popupView != null) {
            popupView.requestFocus();
        }
    }

    /**
     * Throws any throwable without the compiler requiring it to be declared, because the unchecked
     * cast to T is erased. The declared return type lets callers write throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Marker type only; the panel casts the stored value to PlayerActivity.PanelCallback before
     * each use.
     */
    public interface PlayerCallback {}

    /**
     * Receives the group and channel that gain focus at channel level in normal mode, and the
     * position when RIGHT enters the grid from the group column.
     */
    public interface PositionListener {
        void onPositionSelected(int provIndex, int chanIndex);
    }
}
