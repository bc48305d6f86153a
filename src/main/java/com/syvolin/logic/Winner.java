/*
 * Mutable holder of a Player, an Integer array and an int, all public.
 */
package com.syvolin.logic;

public class Winner {
	public Player player;
	public Integer[] combination;
	public int figure;
}
