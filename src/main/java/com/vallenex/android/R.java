package com.vallenex.android;

/* Resource ids used by the code of this package. */
public final class R {
  
  public static final class drawable {
    public static final int poster_restricted       = com.vallenex.android.itvfusion.stb.R.drawable.poster_restricted;
    public static final int search_epg_bkg            = com.vallenex.android.itvfusion.stb.R.drawable.search_epg_bkg;
    public static final int default_epg             = com.vallenex.android.itvfusion.stb.R.drawable.default_epg;
    public static final int default_vod             = com.vallenex.android.itvfusion.stb.R.drawable.default_vod;
    public static final int folder = com.vallenex.android.itvfusion.stb.R.drawable.folder;
    public static final int mse_companion_screen = com.vallenex.android.itvfusion.stb.R.drawable.mse_companion_screen;
    public static final int ic_action_mse_screen = 2130837655;
    
    public static final int mse_androidphone       = com.vallenex.android.itvfusion.stb.R.drawable.mse_androidphone;
    public static final int mse_androidphone_pul   = com.vallenex.android.itvfusion.stb.R.drawable.mse_androidphone_pul;
    public static final int mse_androidphone_pull  = com.vallenex.android.itvfusion.stb.R.drawable.mse_androidphone_pull;
    public static final int mse_androidphone_push  = com.vallenex.android.itvfusion.stb.R.drawable.mse_androidphone_push;
    public static final int mse_androidphone_sel   = com.vallenex.android.itvfusion.stb.R.drawable.mse_androidphone_sel;
    
    public static final int mse_androidtablet      = com.vallenex.android.itvfusion.stb.R.drawable.mse_androidtablet;
    public static final int mse_androidtablet_pul  = com.vallenex.android.itvfusion.stb.R.drawable.mse_androidtablet_pul;
    public static final int mse_androidtablet_pull = com.vallenex.android.itvfusion.stb.R.drawable.mse_androidtablet_pull;
    public static final int mse_androidtablet_push = com.vallenex.android.itvfusion.stb.R.drawable.mse_androidtablet_push;
    public static final int mse_androidtablet_sel  = com.vallenex.android.itvfusion.stb.R.drawable.mse_androidtablet_sel;
    
    public static final int mse_ipad               = com.vallenex.android.itvfusion.stb.R.drawable.mse_ipad;
    public static final int mse_ipad_pul           = com.vallenex.android.itvfusion.stb.R.drawable.mse_ipad_pul;
    public static final int mse_ipad_pull          = com.vallenex.android.itvfusion.stb.R.drawable.mse_ipad_pull;
    public static final int mse_ipad_push          = com.vallenex.android.itvfusion.stb.R.drawable.mse_ipad_push;
    public static final int mse_ipad_sel           = com.vallenex.android.itvfusion.stb.R.drawable.mse_ipad_sel;
    
    public static final int mse_iphone             = com.vallenex.android.itvfusion.stb.R.drawable.mse_iphone;
    public static final int mse_iphone_pul         = com.vallenex.android.itvfusion.stb.R.drawable.mse_iphone_pul;
    public static final int mse_iphone_pull        = com.vallenex.android.itvfusion.stb.R.drawable.mse_iphone_pull;
    public static final int mse_iphone_push        = com.vallenex.android.itvfusion.stb.R.drawable.mse_iphone_push;
    public static final int mse_iphone_sel         = com.vallenex.android.itvfusion.stb.R.drawable.mse_iphone_sel;

    public static final int mse_pc                 = com.vallenex.android.itvfusion.stb.R.drawable.mse_pc;
    public static final int mse_pc_pul             = com.vallenex.android.itvfusion.stb.R.drawable.mse_pc_pul;
    public static final int mse_pc_pull            = com.vallenex.android.itvfusion.stb.R.drawable.mse_pc_pull;
    public static final int mse_pc_push            = com.vallenex.android.itvfusion.stb.R.drawable.mse_pc_push;
    public static final int mse_pc_sel             = com.vallenex.android.itvfusion.stb.R.drawable.mse_pc_sel;
    
    public static final int mse_stb                = com.vallenex.android.itvfusion.stb.R.drawable.mse_stb;
    public static final int mse_stb_pul            = com.vallenex.android.itvfusion.stb.R.drawable.mse_stb_pul;
    public static final int mse_stb_pull           = com.vallenex.android.itvfusion.stb.R.drawable.mse_stb_pull;
    public static final int mse_stb_push           = com.vallenex.android.itvfusion.stb.R.drawable.mse_stb_push;
    public static final int mse_stb_sel            = com.vallenex.android.itvfusion.stb.R.drawable.mse_stb_sel;

    //device icons
    public static final int ic_action_androidphone = com.vallenex.android.itvfusion.stb.R.drawable.ic_action_androidphone;
    public static final int ic_action_androidtablet = com.vallenex.android.itvfusion.stb.R.drawable.ic_action_androidtablet;
    public static final int ic_action_ipad = com.vallenex.android.itvfusion.stb.R.drawable.ic_action_ipad;
    public static final int ic_action_iphone = com.vallenex.android.itvfusion.stb.R.drawable.ic_action_iphone;
    public static final int ic_action_pc = com.vallenex.android.itvfusion.stb.R.drawable.ic_action_pc;
    public static final int ic_action_stb = com.vallenex.android.itvfusion.stb.R.drawable.ic_action_stb;
    
  }
  
  public static final class raw {
    public static final int edge_keystore = com.vallenex.android.itvfusion.stb.R.raw.edge_keystore;
    public static final int edgekeystore  = com.vallenex.android.itvfusion.stb.R.raw.edgekeystore;
  }
  
  public static final class color  {
    public static final int epg_text_color = com.vallenex.android.itvfusion.stb.R.color.epg_text_color;
  }
  
  public static final class bool {
	  public static final int tablet = com.vallenex.android.itvfusion.stb.R.bool.tablet;
  }
  
  public static final class array {	  
	  public static final int dimensions = com.vallenex.android.itvfusion.stb.R.array.dimensions;
  }

}
