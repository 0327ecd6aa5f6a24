/**
 * Marks the hp.polling package with the IsJoeE annotation.
 */
@IsJoeE
package hp.polling;

import org.cyberex.IsJoeE;
