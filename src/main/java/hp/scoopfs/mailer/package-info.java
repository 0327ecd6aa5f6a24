/**
 * Marks package hp.scoopfs.mailer with the runtime IsJoeE annotation.
 */
@IsJoeE
package hp.scoopfs.mailer;

import org.cyberex.IsJoeE;
