/*
 * Gives access to an Os object through one accessor.
 */
package client.interf;

import CROSS.global.Os;

public interface IOs
{
  Os os();
}
