/*
 * Pins the boundary values of three pure helpers: PackageUtils.formatSize,
 * PackageUtils.trimExtension and DeviceUtils.round.
 */
package com.lanlera.supersaver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SizeFormatRulesTest {

    /** Sizes switch from B to KB at 1024 and from KB to MB at 1048576, with one decimal; negatives stay bytes. */
    @Test
    public void formatSizeBoundaries() {
        // A negative size stays under the KB cut and prints as bytes.
        assertEquals("-5B", PackageUtils.formatSize(-5));
        assertEquals("1023B", PackageUtils.formatSize(1023));
        assertEquals("1.0KB", PackageUtils.formatSize(1024));
        assertEquals("1.5KB", PackageUtils.formatSize(1536));
        // 1048575 / 1024 = 1023.999…, which is still below the MB cut, so it rounds to 1024.0KB at
        // one decimal.
        assertEquals("1024.0KB", PackageUtils.formatSize(1048575));
        assertEquals("1.0MB", PackageUtils.formatSize(1048576));
        // 2 GiB as a long prints as 2048.0MB, because there is no larger unit.
        assertEquals("2048.0MB", PackageUtils.formatSize(2147483648L));
    }

    /** trimExtension keeps the dot so the root uninstall can rebuild the .apk and .odex names. */
    @Test
    public void trimExtensionKeepsTheDot() {
        assertEquals("/system/app/Foo.", PackageUtils.trimExtension("/system/app/Foo.apk"));
    }

    /** round rounds half up at the given places, and to a whole number for places of zero or less. */
    @Test
    public void roundToPlaces() {
        assertEquals(3.14, DeviceUtils.round(3.14159, 2), 0);
        // 0.25 to one place gives 0.3, so halves round up rather than to even.
        assertEquals(0.3, DeviceUtils.round(0.25, 1), 0);
        assertEquals(3.0, DeviceUtils.round(2.5, 0), 0);
        // Negative places act like zero: 2.5 becomes 3.0, not a tens value.
        assertEquals(3.0, DeviceUtils.round(2.5, -1), 0);
    }
}
