package uk.org.galrivio.event;

import java.util.UUID;

import org.joda.time.LocalDateTime;

public class Job {
    public LocalDateTime handle;
    public String uuid;
    public int priority;
    public int timeout;
    public boolean enabled = false;
    public String queueName = "queue";
    public int retries;

    public Job(int priority, int timeout, boolean enabled, String queueName) {
        this.priority = priority;
        this.timeout = timeout;
        this.enabled = enabled;
        this.queueName = queueName;
        this.uuid = UUID.randomUUID().toString();
        handle = LocalDateTime.now();
    }

    public boolean isDone() {
        boolean done = true;

        if (timeout == 0) {
            if (retries <= 0) {
                done = false;
            }
        } else {
            try {
                if (!LocalDateTime.now().isAfter(handle.plusSeconds(timeout))) {
                    done = false;
                }
            } catch (Exception e) {
            }
        }

        return done;
    }
}
