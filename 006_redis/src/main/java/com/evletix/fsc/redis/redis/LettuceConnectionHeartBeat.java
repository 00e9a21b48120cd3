/*
 * Keeps a Lettuce connection checked while the Spring context runs: start schedules
 * validateConnection at a fixed delay on a private scheduler, and stop shuts that scheduler down
 * and cancels the task. The volatile running flag is shared between the lifecycle calls and the
 * scheduler thread, which skips validation once stopped. A stopped instance can be started again
 * because start re-initializes a shut-down scheduler.
 */
package com.evletix.fsc.redis.redis;

import com.evletix.fsc.redis.config.TpRedisProperties;

import java.time.Duration;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.util.Assert;

/**
 * use {@link ThreadPoolTaskScheduler} to perform heart beat working for Lettuce connection
 *
 */
public class LettuceConnectionHeartBeat implements SmartLifecycle {

    private static final Logger LOGGER = LoggerFactory.getLogger(LettuceConnectionHeartBeat.class);

    /**
     * Used when the configured interval is null, zero or negative.
     */
    public static final Duration DEFAULT_CHECK_INTERVAL = Duration.ofSeconds(30);

    private final TpRedisProperties properties;

    private final LettuceConnectionFactory connectionFactory;

    /**
     * Volatile because the scheduler thread reads it while lifecycle calls write it.
     */
    private volatile boolean running = false;

    private final ThreadPoolTaskScheduler taskScheduler;

    /**
     * Handle of the current periodic check; replaced on each start.
     */
    private ScheduledFuture<?> heartBeatFuture;

    public LettuceConnectionHeartBeat(LettuceConnectionFactory lettuceConnectionFactory, TpRedisProperties properties) {
        Assert.notNull(lettuceConnectionFactory, "tpRedisProperties can not be null");
        this.properties = properties;

        Assert.notNull(lettuceConnectionFactory, "lettuceConnectionFactory can not be null");
        this.connectionFactory = lettuceConnectionFactory;

        // Each instance owns its scheduler, initialized here so start can query its executor.
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        threadPoolTaskScheduler.setBeanName("LettuceConnectionHeartBeat");
        threadPoolTaskScheduler.initialize();
        this.taskScheduler = threadPoolTaskScheduler;
    }

    @Override
    public void start() {
        if (!running && properties.isConnectionCheckEnabled()) {
            LOGGER.info("Start Lettuce heartBeat task scheduler.");
            Duration duration = properties.getConnectionCheckInterval();
            // E.g. PT0S or PT-5S both fall back to 30 seconds.
            if (duration == null || duration.isNegative() || duration.isZero()) {
                duration = DEFAULT_CHECK_INTERVAL;
            }
            if (taskScheduler.getScheduledThreadPoolExecutor().isShutdown()) {
                // 停止时已关闭的调度器在再次启动时重新初始化
                taskScheduler.initialize();
            }
            // Fixed delay counts from the end of one check, so a slow validation never overlaps
            // the next.
            heartBeatFuture = taskScheduler.scheduleWithFixedDelay(this::validConnection, duration);
            running = true;
        }
    }

    private void validConnection() {
        if (connectionFactory != null && running) {
            LOGGER.debug("lettuceConnectionFactory validating.");
            try {
                connectionFactory.validateConnection();
            } catch (Exception e) {
                // Only the exception message is logged, at warn level.
                LOGGER.warn("validConnection failed. {}", e.getMessage());
            }
        }
    }

    @Override
    public void stop() {
        // Does nothing when start skipped scheduling because checking was disabled.
        if (running) {
            LOGGER.info("Stop Lettuce heartBeat task scheduler.");
            running = false;
            if (taskScheduler != null) {
                taskScheduler.shutdown();
            }
            if (heartBeatFuture != null) {
                heartBeatFuture.cancel(true);
            }
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

}
