package com.lanvinia.mifi;

public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131034157;
    public static int colorPrimaryDark = 2131034158;
    public static int iconBackground = 2131034169;
    public static int splashscreen_background = 2131034199;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_brandlogo = 2131165263;
    public static int assets_flags_ad = 2131165264;
    public static int assets_flags_ae = 2131165265;
    public static int assets_flags_af = 2131165266;
    public static int assets_flags_ag = 2131165267;
    public static int assets_flags_ai = 2131165268;
    public static int assets_flags_al = 2131165269;
    public static int assets_flags_am = 2131165270;
    public static int assets_flags_ao = 2131165271;
    public static int assets_flags_ar = 2131165272;
    public static int assets_flags_as = 2131165273;
    public static int assets_flags_asia = 2131165274;
    public static int assets_flags_at = 2131165275;
    public static int assets_flags_au = 2131165276;
    public static int assets_flags_aw = 2131165277;
    public static int assets_flags_az = 2131165278;
    public static int assets_flags_ba = 2131165279;
    public static int assets_flags_bb = 2131165280;
    public static int assets_flags_bd = 2131165281;
    public static int assets_flags_be = 2131165282;
    public static int assets_flags_bf = 2131165283;
    public static int assets_flags_bg = 2131165284;
    public static int assets_flags_bh = 2131165285;
    public static int assets_flags_bi = 2131165286;
    public static int assets_flags_bj = 2131165287;
    public static int assets_flags_bm = 2131165288;
    public static int assets_flags_bn = 2131165289;
    public static int assets_flags_bo = 2131165290;
    public static int assets_flags_br = 2131165291;
    public static int assets_flags_bs = 2131165292;
    public static int assets_flags_bt = 2131165293;
    public static int assets_flags_bw = 2131165294;
    public static int assets_flags_by = 2131165295;
    public static int assets_flags_bz = 2131165296;
    public static int assets_flags_ca = 2131165297;
    public static int assets_flags_cd = 2131165298;
    public static int assets_flags_cf = 2131165299;
    public static int assets_flags_cg = 2131165300;
    public static int assets_flags_ch = 2131165301;
    public static int assets_flags_ci = 2131165302;
    public static int assets_flags_ck = 2131165303;
    public static int assets_flags_cl = 2131165304;
    public static int assets_flags_cm = 2131165305;
    public static int assets_flags_cn = 2131165306;
    public static int assets_flags_co = 2131165307;
    public static int assets_flags_cr = 2131165308;
    public static int assets_flags_cu = 2131165309;
    public static int assets_flags_cv = 2131165310;
    public static int assets_flags_cw = 2131165311;
    public static int assets_flags_cy = 2131165312;
    public static int assets_flags_cz = 2131165313;
    public static int assets_flags_de = 2131165314;
    public static int assets_flags_dj = 2131165315;
    public static int assets_flags_dk = 2131165316;
    public static int assets_flags_dm = 2131165317;
    public static int assets_flags_do = 2131165318;
    public static int assets_flags_dz = 2131165319;
    public static int assets_flags_ec = 2131165320;
    public static int assets_flags_ee = 2131165321;
    public static int assets_flags_eg = 2131165322;
    public static int assets_flags_es = 2131165323;
    public static int assets_flags_et = 2131165324;
    public static int assets_flags_eu = 2131165325;
    public static int assets_flags_fi = 2131165326;
    public static int assets_flags_fj = 2131165327;
    public static int assets_flags_fk = 2131165328;
    public static int assets_flags_fo = 2131165329;
    public static int assets_flags_fr = 2131165330;
    public static int assets_flags_ga = 2131165331;
    public static int assets_flags_gb = 2131165332;
    public static int assets_flags_gd = 2131165333;
    public static int assets_flags_ge = 2131165334;
    public static int assets_flags_gf = 2131165335;
    public static int assets_flags_gh = 2131165336;
    public static int assets_flags_gi = 2131165337;
    public static int assets_flags_gl = 2131165338;
    public static int assets_flags_global = 2131165339;
    public static int assets_flags_gm = 2131165340;
    public static int assets_flags_gn = 2131165341;
    public static int assets_flags_gp = 2131165342;
    public static int assets_flags_gq = 2131165343;
    public static int assets_flags_gr = 2131165344;
    public static int assets_flags_gt = 2131165345;
    public static int assets_flags_gu = 2131165346;
    public static int assets_flags_gw = 2131165347;
    public static int assets_flags_gy = 2131165348;
    public static int assets_flags_hk = 2131165349;
    public static int assets_flags_hn = 2131165350;
    public static int assets_flags_hr = 2131165351;
    public static int assets_flags_ht = 2131165352;
    public static int assets_flags_hu = 2131165353;
    public static int assets_flags_id = 2131165354;
    public static int assets_flags_ie = 2131165355;
    public static int assets_flags_il = 2131165356;
    public static int assets_flags_in = 2131165357;
    public static int assets_flags_iq = 2131165358;
    public static int assets_flags_ir = 2131165359;
    public static int assets_flags_is = 2131165360;
    public static int assets_flags_it = 2131165361;
    public static int assets_flags_jm = 2131165362;
    public static int assets_flags_jo = 2131165363;
    public static int assets_flags_jp = 2131165364;
    public static int assets_flags_ke = 2131165365;
    public static int assets_flags_kg = 2131165366;
    public static int assets_flags_kh = 2131165367;
    public static int assets_flags_km = 2131165368;
    public static int assets_flags_kn = 2131165369;
    public static int assets_flags_kr = 2131165370;
    public static int assets_flags_kw = 2131165371;
    public static int assets_flags_ky = 2131165372;
    public static int assets_flags_kz = 2131165373;
    public static int assets_flags_la = 2131165374;
    public static int assets_flags_lb = 2131165375;
    public static int assets_flags_lc = 2131165376;
    public static int assets_flags_li = 2131165377;
    public static int assets_flags_lk = 2131165378;
    public static int assets_flags_lr = 2131165379;
    public static int assets_flags_ls = 2131165380;
    public static int assets_flags_lt = 2131165381;
    public static int assets_flags_lu = 2131165382;
    public static int assets_flags_lv = 2131165383;
    public static int assets_flags_ma = 2131165384;
    public static int assets_flags_mc = 2131165385;
    public static int assets_flags_md = 2131165386;
    public static int assets_flags_me = 2131165387;
    public static int assets_flags_mg = 2131165388;
    public static int assets_flags_mk = 2131165389;
    public static int assets_flags_ml = 2131165390;
    public static int assets_flags_mm = 2131165391;
    public static int assets_flags_mn = 2131165392;
    public static int assets_flags_mo = 2131165393;
    public static int assets_flags_mr = 2131165394;
    public static int assets_flags_ms = 2131165395;
    public static int assets_flags_mt = 2131165396;
    public static int assets_flags_mu = 2131165397;
    public static int assets_flags_mv = 2131165398;
    public static int assets_flags_mw = 2131165399;
    public static int assets_flags_mx = 2131165400;
    public static int assets_flags_my = 2131165401;
    public static int assets_flags_mz = 2131165402;
    public static int assets_flags_na = 2131165403;
    public static int assets_flags_nc = 2131165404;
    public static int assets_flags_ne = 2131165405;
    public static int assets_flags_ng = 2131165406;
    public static int assets_flags_ni = 2131165407;
    public static int assets_flags_nl = 2131165408;
    public static int assets_flags_no = 2131165409;
    public static int assets_flags_np = 2131165410;
    public static int assets_flags_nu = 2131165411;
    public static int assets_flags_nz = 2131165412;
    public static int assets_flags_om = 2131165413;
    public static int assets_flags_pa = 2131165414;
    public static int assets_flags_pe = 2131165415;
    public static int assets_flags_pf = 2131165416;
    public static int assets_flags_pg = 2131165417;
    public static int assets_flags_ph = 2131165418;
    public static int assets_flags_pk = 2131165419;
    public static int assets_flags_pl = 2131165420;
    public static int assets_flags_pr = 2131165421;
    public static int assets_flags_pt = 2131165422;
    public static int assets_flags_pw = 2131165423;
    public static int assets_flags_py = 2131165424;
    public static int assets_flags_qa = 2131165425;
    public static int assets_flags_re = 2131165426;
    public static int assets_flags_ro = 2131165427;
    public static int assets_flags_rs = 2131165428;
    public static int assets_flags_ru = 2131165429;
    public static int assets_flags_rw = 2131165430;
    public static int assets_flags_sa = 2131165431;
    public static int assets_flags_sb = 2131165432;
    public static int assets_flags_sc = 2131165433;
    public static int assets_flags_sd = 2131165434;
    public static int assets_flags_se = 2131165435;
    public static int assets_flags_sg = 2131165436;
    public static int assets_flags_sh = 2131165437;
    public static int assets_flags_si = 2131165438;
    public static int assets_flags_sk = 2131165439;
    public static int assets_flags_sl = 2131165440;
    public static int assets_flags_sm = 2131165441;
    public static int assets_flags_sn = 2131165442;
    public static int assets_flags_sr = 2131165443;
    public static int assets_flags_st = 2131165444;
    public static int assets_flags_sv = 2131165445;
    public static int assets_flags_sy = 2131165446;
    public static int assets_flags_sz = 2131165447;
    public static int assets_flags_tc = 2131165448;
    public static int assets_flags_td = 2131165449;
    public static int assets_flags_tg = 2131165450;
    public static int assets_flags_th = 2131165451;
    public static int assets_flags_tj = 2131165452;
    public static int assets_flags_tl = 2131165453;
    public static int assets_flags_tm = 2131165454;
    public static int assets_flags_tn = 2131165455;
    public static int assets_flags_to = 2131165456;
    public static int assets_flags_tr = 2131165457;
    public static int assets_flags_tt = 2131165458;
    public static int assets_flags_tz = 2131165459;
    public static int assets_flags_ua = 2131165460;
    public static int assets_flags_ug = 2131165461;
    public static int assets_flags_un = 2131165462;
    public static int assets_flags_us = 2131165463;
    public static int assets_flags_uy = 2131165464;
    public static int assets_flags_uz = 2131165465;
    public static int assets_flags_va = 2131165466;
    public static int assets_flags_vc = 2131165467;
    public static int assets_flags_ve = 2131165468;
    public static int assets_flags_vg = 2131165469;
    public static int assets_flags_vi = 2131165470;
    public static int assets_flags_vn = 2131165471;
    public static int assets_flags_vu = 2131165472;
    public static int assets_flags_wf = 2131165473;
    public static int assets_flags_ye = 2131165474;
    public static int assets_flags_za = 2131165475;
    public static int assets_flags_zm = 2131165476;
    public static int assets_flags_zw = 2131165477;
    public static int assets_horizon = 2131165478;
    public static int ic_launcher_background = 2131165494;
    public static int rn_edit_text_material = 2131165513;
    public static int splashscreen_logo = 2131165514;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131296260;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131558400;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131623965;
    public static int react_native_dev_server_ip = 2131624014;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131689479;
    public static int Theme_App_SplashScreen = 2131689732;
  }
}
