/**
 * Marks package hp.scoopfs with the runtime IsJoeE annotation.
 */
@IsJoeE
package hp.scoopfs;

import org.cyberex.IsJoeE;
