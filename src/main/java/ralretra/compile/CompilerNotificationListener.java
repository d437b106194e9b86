/*
 * Single callback through which compilers deliver CompilerMessage objects.
 */
package ralretra.compile;

public interface CompilerNotificationListener
{

    public void compilerStatusUpdate(CompilerMessage mess);

}
