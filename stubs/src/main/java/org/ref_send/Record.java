// Stand-in for the web-key host's org.ref_send API (see README, stubs/): marks a pass-by-copy record.
package org.ref_send;

public interface Record {
}
