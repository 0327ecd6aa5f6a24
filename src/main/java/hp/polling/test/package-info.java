/**
 * Marks the hp.polling.test package with the IsJoeE annotation.
 */
@IsJoeE
package hp.polling.test;

import org.cyberex.IsJoeE;
