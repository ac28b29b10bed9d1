/*
 * Inflates the radio layout into this FrameLayout and fills it with a title, a fixed caption
 * followed by crack.TMRadioText, and a cover view that is started at once. The cover address is
 * built from crack.TMUrlHostImg, the same radio name and the suffix "C.jpg". Both values are read
 * only when RadioText and RadioImg run, so later changes to them show only after those methods are
 * called again.
 */
package com.player.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.MarqueTextView;
import com.MusicPlayerView;
import com.xwtv.diyp.R;

import unnamed.crack;

public class RadioView extends FrameLayout {
    private MusicPlayerView coverView;
    private MarqueTextView titleView;

    public RadioView(Context context) {
        this(context, null);
    }

    public RadioView(Context context, AttributeSet attrs) {
        // Passes -1 as defStyleAttr, which is what the three-argument constructor receives when
        // the view comes from XML.
        this(context, attrs, -1);
    }

    public RadioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        // Must run before the lookups, because findViewById returns null until the layout is
        // attached and the following setText and setCoverURL calls would then throw.
        LayoutInflater.from(context).inflate(R.layout.layoutradio, this);
        RadioText();
        RadioImg();
    }
    /**
     * Works like RadioImg but uses a fixed cover address instead of one built from the crack
     * fields.
     */
    public void RadioImg1(){
        coverView = findViewById(R.id.id019c);
        coverView.setCoverURL("http://res.cnwest.com/t/site/10001/663789250d35fb30006597dcddc4be8b/assets/snrtv2022/public/images/988.jpg");
        coverView.start();
    }
    public void RadioImg(){
        coverView = findViewById(R.id.id019c);
        // For example, host "h/" and name "X" give "h/XC.jpg"; the host value has to carry its own
        // trailing separator.
        coverView.setCoverURL(crack.TMUrlHostImg + crack.TMRadioText + "C.jpg");
        coverView.start();
    }
    public void RadioText(){
        String radioName = crack.TMRadioText;
        titleView = findViewById(R.id.id019a);
        titleView.setText("正在收听：" + radioName);
    }

}
