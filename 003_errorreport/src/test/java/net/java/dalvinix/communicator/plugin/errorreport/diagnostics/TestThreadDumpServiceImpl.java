/*
 * Tests ThreadDumpServiceImpl's heap dump and deadlock reporting. setup builds a temporary home
 * directory with app/log holding an existing heapdump.<pid>.hprof file, and points the mocked
 * global config's home location and name at it, so the expected dump path is known. The heap dump
 * test mocks ManagementFactory to return a mock HotSpot diagnostic bean, then checks that a file
 * delete happens and that a dump is requested at that path. The deadlock test creates a real
 * deadlock between two threads and checks that getThreads sends a DEADLOCK analytics event whose
 * stacks show the blocked call.
 */
package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.MBeanServer;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.plugin.errorreport.PrepareErrorReportActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.util.FileUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestThreadDumpServiceImpl
{
    ThreadDumpServiceImpl threadDumpServiceImpl;

    ServiceMap serviceMap = new ServiceMap();

    @Mock
    ConfigurationService configService;

    @Mock
    ScopedConfigurationService global;

    @Mock
    AnalyticsService analyticsService;

    /**
     * Static mock, so FileUtils.deleteFile records its calls but removes no file.
     */
    MockedStatic<FileUtils> fileUtilsMockedStatic;
    MockedStatic<ErrorReportActivator> errorReportActivatorMockedStatic;

    String heapDumpPath;
    String tempDir;

    @BeforeEach
    public void setup() throws IOException
    {
        initDependencies();
        errorReportActivatorMockedStatic =  PrepareErrorReportActivator.prepareMocks(serviceMap);
        fileUtilsMockedStatic = Mockito.mockStatic(FileUtils.class);

        tempDir = Files.createTempDirectory("heap").toString();
        new File(tempDir).deleteOnExit();

        File logDir = new File(tempDir + File.separator + "app" + File.separator + "log");
        logDir.mkdirs();
        // dumpHeap is verified against exactly this path, so it must match what the service builds
        // from the mocked home location and name; for pid 1234 it ends in
        // app/log/heapdump.1234.hprof.
        this.heapDumpPath = logDir + File.separator + "heapdump." +
                ProcessHandle.current().pid() + ".hprof";
        // Created up front so a dump file already exists at the target path when triggerHeapDump
        // runs.
        new File(heapDumpPath).createNewFile();

        lenient().when(configService.global()).thenReturn(global);
        lenient().when(global.getScHomeDirLocation()).thenReturn(tempDir);
        lenient().when(global.getScHomeDirName()).thenReturn("app");
        threadDumpServiceImpl = new ThreadDumpServiceImpl();
    }

    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(configService);
        serviceMap.put(analyticsService);
    }

    @AfterEach
    public void after()
    {
        errorReportActivatorMockedStatic.close();
        fileUtilsMockedStatic.close();
    }

    @Test
    public void testTriggerHeapDump() throws IOException
    {
        Map<String, String> heapDumpFiles = new HashMap<>();
        heapDumpFiles.put("file1", "location\\to\\file1");

        MBeanServer server
                = mock(MBeanServer.class);
        HotSpotDiagnosticMXBean mxBean
                = mock(HotSpotDiagnosticMXBean.class);

        // Scoped by try-with-resources so the real ManagementFactory comes back when the block
        // ends, which the deadlock test needs for its real thread bean.
        try(MockedStatic<ManagementFactory> managementFactoryMockedStatic
                    = Mockito.mockStatic(ManagementFactory.class))
        {
            // Stubbed on the activator mock prepared in setup, giving the service one heap dump
            // entry.
            errorReportActivatorMockedStatic.when(
                    ErrorReportActivator::getHeapDumpFiles)
                .thenReturn(heapDumpFiles);

            managementFactoryMockedStatic.when(ManagementFactory::getPlatformMBeanServer)
                .thenReturn(server);

            managementFactoryMockedStatic.when(() ->
                    ManagementFactory.newPlatformMXBeanProxy(server,
                        "com.sun.management:type=HotSpotDiagnostic",
                        HotSpotDiagnosticMXBean.class))
                .thenReturn(mxBean);

            threadDumpServiceImpl.triggerHeapDump();
            // delete should be called for the existing heap dump file
            fileUtilsMockedStatic.verify(() ->
                FileUtils.deleteFile(any()));

            // The true second argument asks HotSpot to dump only live objects; the call must
            // happen once at exactly the path set up above.
            verify(mxBean).dumpHeap(heapDumpPath, true);
        }
    }

    /**
     * Two threads that each hold one lock and wait for the other's are reported to analytics with
     * their stacks.
     */
    @Test
    public void testDeadlockIsSentWithStacks() throws Exception
    {
        ReentrantLock first = new ReentrantLock();
        ReentrantLock second = new ReentrantLock();
        // Each thread counts down once it holds its first lock and then waits here. Neither asks
        // for its second lock before the other holds its first, so the opposite-order locking
        // always deadlocks.
        CountDownLatch holding = new CountDownLatch(2);
        Thread[] threads = {lockBoth(first, second, holding), lockBoth(second, first, holding)};
        try
        {
            holding.await();
            // findDeadlockedThreads returns null until the JVM sees the cycle. Polling every 10 ms
            // keeps the service from being asked before both threads are blocked on their second
            // lock.
            while (ManagementFactory.getThreadMXBean().findDeadlockedThreads() == null)
            {
                Thread.sleep(10);
            }

            threadDumpServiceImpl.getThreads();

            ArgumentCaptor<String> stacks = ArgumentCaptor.forClass(String.class);
            // The captured stacks must name lockInterruptibly, the call where both threads are
            // blocked.
            verify(analyticsService).onEvent(eq(AnalyticsEventType.DEADLOCK),
                eq("deadlocks"), anyString(), eq("stacktraces"), stacks.capture());
            assertTrue(stacks.getValue().contains("lockInterruptibly"), stacks.getValue());
        }
        finally
        {
            for (Thread thread : threads)
            {
                // Interrupting makes lockInterruptibly throw, so each thread releases its held
                // lock and join returns; this runs even when an assertion fails.
                thread.interrupt();
                thread.join();
            }
        }
    }

    /**
     * Takes held, then after the latch asks for wanted; the test calls it with the two locks in
     * opposite order.
     */
    private static Thread lockBoth(ReentrantLock held, ReentrantLock wanted, CountDownLatch holding)
    {
        Thread thread = new Thread(() ->
        {
            held.lock();
            try
            {
                holding.countDown();
                holding.await();
                wanted.lockInterruptibly();
                // Reached only if the deadlock never formed.
                wanted.unlock();
            }
            catch (InterruptedException e)
            {
                // Ends the deadlock.
            }
            finally
            {
                held.unlock();
            }
        });
        // Daemon so a thread still stuck would not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
