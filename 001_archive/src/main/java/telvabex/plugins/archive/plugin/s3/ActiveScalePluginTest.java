package telvabex.plugins.archive.plugin.s3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import telvabex.plugins.archive.job.TestArchiveJobContext;
import telvabex.plugins.archive.plugin.test.ArchivePluginTest;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;

/**
 * Runs the shared plugin lifecycle and command tests against ActiveScale; each override
 * re-declares its JUnit annotation so the inherited test runs here.
 */
public class ActiveScalePluginTest extends ArchivePluginTest {
    // Test helper
    private ActiveScalePluginTestHelper testHelper = null;

    // Prepare test environment
    @BeforeAll
    public static void oneTimeSetUp() throws Exception {
        // This static method hides the parent's @BeforeAll, so the parent setup is called
        // explicitly before the helper init, and jobContext is built afterwards.
        ArchivePluginTestCase.oneTimeSetUp();
        ActiveScalePluginTestHelper.init();
        jobContext = new TestArchiveJobContext(catDVapi, serviceConfig);
    }

    public ArchivePluginTestHelper getTestHelper() {
        if (testHelper == null) {
            testHelper = new ActiveScalePluginTestHelper();
        }
        return testHelper;
    }

    @Test
    @Override
    public void testInitNoServiceExists() throws Exception {
        super.testInitNoServiceExists();
    }

    @Test
    @Override
    public void testInitArchiveOnline() throws Exception {
        super.testInitArchiveOnline();
    }

    @Test
    @Override
    public void testInitArchiveOffline() throws Exception {
        super.testInitArchiveOffline();
    }

    @Test
    @Override
    public void testGetCommands() throws Exception {
        super.testGetCommands();
    }

    /**
     * Parameterized overrides need both annotations again, with the provider name matching
     * exactly.
     */
    @ParameterizedTest
    @MethodSource("getCommandsRestrictedDataProvider")
    @Override
    public void testGetCommandsRestricted(boolean isAdmin, String clipGroups,
                                          String expectRestricted) throws Exception {
        super.testGetCommandsRestricted(isAdmin, clipGroups, expectRestricted);
    }

    @Test
    @Override
    public void testShutdown() throws Exception {
        super.testShutdown();
    }
}
