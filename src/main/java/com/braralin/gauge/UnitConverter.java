/*
 * Single-method contract for converting one numeric value into another unit.
 */
package com.braralin.gauge;

interface UnitConverter {
    double convert(double value);
}
