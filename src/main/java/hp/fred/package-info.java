/**
 * Annotates the hp.fred package with IsJoeE.
 */
@IsJoeE
package hp.fred;

import org.cyberex.IsJoeE;
