/*
 * Turns three flag enums into booleans.
 */
package com.apptimize;

class FlagSet {
  final boolean isPrimary;
  final boolean isSecondary;
  final boolean isTertiary;

  /**
   * Each field is true only when its argument is ON.
   */
  public FlagSet(PrimaryFlag primary, SecondaryFlag secondary, TertiaryFlag tertiary) {
    this.isPrimary = primary == PrimaryFlag.ON;
    this.isSecondary = secondary == SecondaryFlag.ON;
    this.isTertiary = tertiary == TertiaryFlag.ON;
  }

  /**
   * Passes each enum's DEFAULT value through the same ON test.
   */
  public static FlagSet defaults() {
    return new FlagSet(PrimaryFlag.DEFAULT, SecondaryFlag.DEFAULT, TertiaryFlag.DEFAULT);
  }
}
