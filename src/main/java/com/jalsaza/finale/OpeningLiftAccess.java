/*
 * Reads and writes a single boolean flag, finaleOpeningLift, on the implementing object.
 */
package com.jalsaza.finale;

public interface OpeningLiftAccess {
   boolean finaleOpeningLift();

   void finaleOpeningLift(boolean value);
}
