/*
 * Feeds setting lines to UpdateSettingCommand through read and then execute, and checks Settings.
 * Boolean and string options are applied, and a value holding spaces is kept whole. The license
 * and recordsNumberThisMonth lines leave the licence at REGULAR.
 */
package com.ralrino.terminal.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrino.Settings;
import com.ralrino.entities.LicenseType;

import org.junit.Test;

public class UpdateSettingCommandTest {

    private final UpdateSettingCommand command = new UpdateSettingCommand(null);

    @Test
    public void appliesBooleanAndStringOptions() {
        // Each line must be read before execute; one command instance is reused for every line.
        command.read("setting optRecordChat true");
        command.execute();
        assertTrue(Settings.getOptRecordChat());

        // The value after the option name keeps its inner space.
        command.read("setting optHangoutsId some id");
        command.execute();
        assertEquals("some id", Settings.getOptHangoutsId());

        command.read("setting optRecordChat false");
        command.execute();
        assertFalse(Settings.getOptRecordChat());
    }

    @Test
    public void licenseAndMonthlyCountAreNotSettings() {
        command.read("setting license PRO");
        command.execute();
        command.read("setting recordsNumberThisMonth 0");
        command.execute();

        // Only the licence is checked; the monthly count is not read back.
        assertEquals(LicenseType.REGULAR, Settings.getLicense());
    }
}
