// Stand-in for the old io.socket socket.io client's acknowledge type: the monitor only passes it along.
package io.socket;

/**
 * This declares no ack method, unlike the io.socket client's IOAcknowledge.
 */
public interface IOAcknowledge {
}
