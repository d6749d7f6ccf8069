package com.eg.apm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One record of the "blockedAt" list of a Node.js event loop report (where the event loop was
 * blocked). The agent keeps the records only to pass them on, so none of their fields is read.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class NodeBlockedAt {

}
