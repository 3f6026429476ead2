/*
 * Holds fixed tables of Android drawable resource ids, where a picture is chosen by indexing an
 * array with a numeric code. Each element's position is its meaning, so reordering or inserting an
 * entry shifts every later code onto the wrong picture. The arrays share no state and need no call
 * order: they are filled once, when the class initializes, from the generated R.drawable
 * constants. One broad table covers turn arrows and a second covers cruise signs. Several small
 * tables give variants whose first entry repeats the matching cruise entry.
 */
package com.baidu.navisdk.module.pronavi.constant;

import com.baidu.navisdk.embed.R;

/**
 * Only static fields exist here, so nothing needs an instance. Each array is final only as a
 * reference: its elements can still be written, and any write would be seen by every reader of the
 * shared table.
 */
public class RouteGuideIconIds {
	/**
	 * Turn arrow table of 101 entries, indices 0 to 100. Each trailing number marks the index of
	 * the first entry on its row, with four entries per row, so the fourth entry on the row marked
	 * 24 is index 27. Several codes share one picture: 0 and 5 both give the back arrow, and 25
	 * through 28 all give the first via icon. An index below 0 or above 100 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int[] turnIcons = {
		R.drawable.nsdk_drawable_rg_ic_turn_back,R.drawable.nsdk_drawable_rg_ic_turn_front,R.drawable.nsdk_drawable_rg_ic_turn_right_front,R.drawable.nsdk_drawable_rg_ic_turn_right,//0
		R.drawable.nsdk_drawable_rg_ic_turn_right_back,R.drawable.nsdk_drawable_rg_ic_turn_back,R.drawable.nsdk_drawable_rg_ic_turn_left_back,R.drawable.nsdk_drawable_rg_ic_turn_left,//4
		R.drawable.nsdk_drawable_rg_ic_turn_left_front,R.drawable.nsdk_drawable_rg_ic_turn_ring,R.drawable.nsdk_drawable_rg_ic_turn_ring_out,R.drawable.nsdk_drawable_rg_ic_turn_left_side,//8
		R.drawable.nsdk_drawable_rg_ic_turn_right_side,R.drawable.nsdk_drawable_rg_ic_turn_left_side_main,R.drawable.nsdk_drawable_rg_ic_turn_branch_left_straight,R.drawable.nsdk_drawable_rg_ic_turn_right_side_main,//12
		R.drawable.nsdk_drawable_rg_ic_turn_branch_right_straight,R.drawable.nsdk_drawable_rg_ic_turn_branch_center,R.drawable.nsdk_drawable_rg_ic_turn_left_side_ic,R.drawable.nsdk_drawable_rg_ic_turn_right_side_ic,//16
		R.drawable.nsdk_drawable_rg_ic_turn_branch_left,R.drawable.nsdk_drawable_rg_ic_turn_branch_right,R.drawable.nsdk_drawable_rg_ic_turn_branch_center,R.drawable.nsdk_drawable_rg_ic_turn_start,//20
		R.drawable.nsdk_drawable_rg_ic_turn_dest,R.drawable.nsdk_drawable_rg_ic_turn_via_1,R.drawable.nsdk_drawable_rg_ic_turn_via_1,R.drawable.nsdk_drawable_rg_ic_turn_via_1,//24
		R.drawable.nsdk_drawable_rg_ic_turn_via_1,R.drawable.nsdk_drawable_rg_ic_turn_inferry,R.drawable.nsdk_drawable_rg_ic_turn_inferry,R.drawable.nsdk_drawable_rg_ic_turn_tollgate,//28
		R.drawable.nsdk_drawable_rg_ic_turn_left_side_main,R.drawable.nsdk_drawable_rg_ic_turn_right_side_main,R.drawable.nsdk_drawable_rg_ic_turn_left_side_main,R.drawable.nsdk_drawable_rg_ic_turn_right_side_main,//32
		R.drawable.nsdk_drawable_rg_ic_turn_branch_left_straight,R.drawable.nsdk_drawable_rg_ic_turn_branch_center,R.drawable.nsdk_drawable_rg_ic_turn_branch_right_straight,R.drawable.nsdk_drawable_rg_ic_turn_branch_left,//36
		R.drawable.nsdk_drawable_rg_ic_turn_branch_center,R.drawable.nsdk_drawable_rg_ic_turn_branch_right,R.drawable.nsdk_drawable_rg_ic_turn_branch_left_straight,R.drawable.nsdk_drawable_rg_ic_turn_branch_center,//40
		R.drawable.nsdk_drawable_rg_ic_turn_branch_right_straight,R.drawable.nsdk_drawable_rg_ic_turn_left_side_main,R.drawable.nsdk_drawable_rg_ic_turn_right_side_main,R.drawable.nsdk_drawable_rg_ic_turn_branch_left_straight,//44
		R.drawable.nsdk_drawable_rg_ic_turn_branch_center,R.drawable.nsdk_drawable_rg_ic_turn_branch_right_straight,R.drawable.nsdk_drawable_rg_ic_turn_left_2branch_left,R.drawable.nsdk_drawable_rg_ic_turn_left_2branch_right,//48
		R.drawable.nsdk_drawable_rg_ic_turn_left_3branch_left,R.drawable.nsdk_drawable_rg_ic_turn_left_3branch_center,R.drawable.nsdk_drawable_rg_ic_turn_left_3branch_right,R.drawable.nsdk_drawable_rg_ic_turn_right_2branch_left,//52
		R.drawable.nsdk_drawable_rg_ic_turn_right_2branch_right,R.drawable.nsdk_drawable_rg_ic_turn_right_3branch_left,R.drawable.nsdk_drawable_rg_ic_turn_right_3branch_center,R.drawable.nsdk_drawable_rg_ic_turn_right_3branch_right,//56
		R.drawable.nsdk_drawable_rg_ic_turn_lf_2branch_left,R.drawable.nsdk_drawable_rg_ic_turn_lf_2branch_right,R.drawable.nsdk_drawable_rg_ic_turn_rf_2branch_left,R.drawable.nsdk_drawable_rg_ic_turn_rf_2branch_right,//60
		R.drawable.nsdk_drawable_rg_ic_turn_back_2branch_left,R.drawable.nsdk_drawable_rg_ic_turn_back_2branch_right,R.drawable.nsdk_drawable_rg_ic_turn_back_3branch_left,R.drawable.nsdk_drawable_rg_ic_turn_back_3branch_center,//64
		R.drawable.nsdk_drawable_rg_ic_turn_back_3branch_right,R.drawable.nsdk_drawable_rg_ic_turn_ring_front,R.drawable.nsdk_drawable_rg_ic_turn_ring_left,R.drawable.nsdk_drawable_rg_ic_turn_ring_leftback,//68
		R.drawable.nsdk_drawable_rg_ic_turn_ring_leftfront,R.drawable.nsdk_drawable_rg_ic_turn_ring_right,R.drawable.nsdk_drawable_rg_ic_turn_ring_rightback,R.drawable.nsdk_drawable_rg_ic_turn_ring_rightfront,//72
		R.drawable.nsdk_drawable_rg_ic_turn_ring_turnback,R.drawable.nsdk_drawable_rg_ic_turn_lb_2branch_left,R.drawable.nsdk_drawable_rg_ic_turn_lb_2branch_right,R.drawable.nsdk_drawable_rg_ic_turn_lb_3branch_center,//76
		R.drawable.nsdk_drawable_rg_ic_turn_lb_3branch_left,R.drawable.nsdk_drawable_rg_ic_turn_lb_3branch_right,R.drawable.nsdk_drawable_rg_ic_turn_back_right,R.drawable.nsdk_drawable_rg_ic_turn_front_2branch_left,//80
		R.drawable.nsdk_drawable_rg_ic_turn_front_2branch_right,R.drawable.nsdk_drawable_rg_ic_turn_lb_notback,R.drawable.nsdk_drawable_rg_ic_turn_lf_3branch_center,R.drawable.nsdk_drawable_rg_ic_turn_lf_3branch_left,//84
		R.drawable.nsdk_drawable_rg_ic_turn_lf_3branch_right,R.drawable.nsdk_drawable_rg_ic_turn_lf_notl,R.drawable.nsdk_drawable_rg_ic_turn_rb_2branch_left,R.drawable.nsdk_drawable_rg_ic_turn_rb_2branch_right,//88
		R.drawable.nsdk_drawable_rg_ic_turn_rb_3branch_center,R.drawable.nsdk_drawable_rg_ic_turn_rb_3branch_left,R.drawable.nsdk_drawable_rg_ic_turn_rb_3branch_right,R.drawable.nsdk_drawable_rg_ic_turn_rb_notback,//92
		R.drawable.nsdk_drawable_rg_ic_turn_rf_3branch_center,R.drawable.nsdk_drawable_rg_ic_turn_rf_3branch_left,R.drawable.nsdk_drawable_rg_ic_turn_rf_3branch_right,R.drawable.nsdk_drawable_rg_ic_turn_rf_notr,//96
		R.drawable.nsdk_drawable_rg_ic_turn_near_right_front,//100
	};
	/**
	 * Nine entries equal to indices 0 through 8 of turnIcons, so the same code picks the same
	 * arrow in both tables. Codes 9 and above throw here instead of reaching the ring icon that
	 * turnIcons holds at 9.
	 */
	public static final int[] basicTurnIcons = {
		R.drawable.nsdk_drawable_rg_ic_turn_back,R.drawable.nsdk_drawable_rg_ic_turn_front,R.drawable.nsdk_drawable_rg_ic_turn_right_front,R.drawable.nsdk_drawable_rg_ic_turn_right,//0
		R.drawable.nsdk_drawable_rg_ic_turn_right_back,R.drawable.nsdk_drawable_rg_ic_turn_back,R.drawable.nsdk_drawable_rg_ic_turn_left_back,R.drawable.nsdk_drawable_rg_ic_turn_left,//4
		R.drawable.nsdk_drawable_rg_ic_turn_left_front
	};
	/**
	 * Cruise sign table of 25 entries, indices 0 to 24, laid out four per row like turnIcons.
	 * Codes 8 and 11 share the limit camera picture, and 9 and 10 share the peccanry camera
	 * picture. The entries at 0, 3, 4, 5, 6 and 14 equal the first entry of jointIcons,
	 * railwayIcons, blindbendIcons, blindslopeIcons, rockfallIcons and narrowIcons respectively.
	 */
	public static final int[] cruiseIcons = {
		R.drawable.nsdk_drawable_rg_cruise_joint_right, R.drawable.nsdk_drawable_rg_cruise_tunnel, R.drawable.nsdk_drawable_rg_cruise_bridge, R.drawable.nsdk_drawable_rg_cruise_railway_managed, //0
		R.drawable.nsdk_drawable_rg_cruise_blindbend_left, R.drawable.nsdk_drawable_rg_cruise_blindslope, R.drawable.nsdk_drawable_rg_cruise_rockfall_left, R.drawable.nsdk_drawable_rg_cruise_accident, //4
		R.drawable.nsdk_drawable_rg_cruise_limitcamera, R.drawable.nsdk_drawable_rg_cruise_peccanrycamera, R.drawable.nsdk_drawable_rg_cruise_peccanrycamera, R.drawable.nsdk_drawable_rg_cruise_limitcamera, //8
		R.drawable.nsdk_drawable_rg_cruise_children, R.drawable.nsdk_drawable_rg_cruise_uneven, R.drawable.nsdk_drawable_rg_cruise_narrow_both, R.drawable.nsdk_drawable_rg_cruise_viliage,//12
		R.drawable.nsdk_drawable_rg_cruise_slip, R.drawable.nsdk_drawable_rg_cruise_overtakeforbidden, R.drawable.nsdk_drawable_rg_cruise_honk, R.drawable.nsdk_drawable_rg_cruise_hillsidedangerous,//16
		R.drawable.nsdk_drawable_rg_cruise_narrowbridge, R.drawable.nsdk_drawable_rg_cruise_crosswind, R.drawable.nsdk_drawable_rg_cruise_underwater, R.drawable.nsdk_drawable_rg_cruise_lowspeed,//20
		R.drawable.nsdk_drawable_rg_cruise_zippass,//24
	};

	/**
	 * Four variants: only index 1 gives the left joint picture, while 0, 2 and 3 all give the
	 * right one, so the first entry matches cruiseIcons[0].
	 */
	public static final int[] jointIcons = {
		R.drawable.nsdk_drawable_rg_cruise_joint_right, R.drawable.nsdk_drawable_rg_cruise_joint_left, R.drawable.nsdk_drawable_rg_cruise_joint_right, R.drawable.nsdk_drawable_rg_cruise_joint_right, 
	};
	/**
	 * Five variants: 0 and 1 both give the left bend, then 2 gives right, 3 reverse and 4
	 * continuous. Entry 0 repeats cruiseIcons[4], and any index past 4 throws.
	 */
	public static final int[] blindbendIcons = {
		R.drawable.nsdk_drawable_rg_cruise_blindbend_left, R.drawable.nsdk_drawable_rg_cruise_blindbend_left, R.drawable.nsdk_drawable_rg_cruise_blindbend_right, R.drawable.nsdk_drawable_rg_cruise_blindbend_reverse, R.drawable.nsdk_drawable_rg_cruise_blindbend_continuous, 
	};
	/**
	 * Four variants: 0 and 3 both give the two-sided narrowing picture, 1 gives left and 2 gives
	 * right. Entry 0 repeats cruiseIcons[14].
	 */
	public static final int[] narrowIcons = {
		R.drawable.nsdk_drawable_rg_cruise_narrow_both, R.drawable.nsdk_drawable_rg_cruise_narrow_left, R.drawable.nsdk_drawable_rg_cruise_narrow_right, R.drawable.nsdk_drawable_rg_cruise_narrow_both, 
	};
	/**
	 * Four variants: 0 and 3 give the plain slope, 1 gives up and 2 gives down. Entry 0 repeats
	 * cruiseIcons[5].
	 */
	public static final int[] blindslopeIcons = {
		R.drawable.nsdk_drawable_rg_cruise_blindslope, R.drawable.nsdk_drawable_rg_cruise_blindslope_up, R.drawable.nsdk_drawable_rg_cruise_blindslope_down, R.drawable.nsdk_drawable_rg_cruise_blindslope, 
	};
	/**
	 * Three variants: 0 and 1 both give the left picture and 2 gives the right. Index 3 is out of
	 * range and throws, unlike the four-entry tables above.
	 */
	public static final int[] rockfallIcons = {
		R.drawable.nsdk_drawable_rg_cruise_rockfall_left, R.drawable.nsdk_drawable_rg_cruise_rockfall_left, R.drawable.nsdk_drawable_rg_cruise_rockfall_right, 
	};
	/**
	 * Three variants: 0 and 1 give the managed crossing and 2 gives the unmanaged one. Entry 0
	 * repeats cruiseIcons[3], and index 3 throws.
	 */
	public static final int[] railwayIcons = {
		R.drawable.nsdk_drawable_rg_cruise_railway_managed, R.drawable.nsdk_drawable_rg_cruise_railway_managed, R.drawable.nsdk_drawable_rg_cruise_railway_unmanaged, 
	};
}
