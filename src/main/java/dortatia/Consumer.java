package dortatia;

import java.io.IOException;

class Consumer extends Thread{
	
	Pipe pipe;
	public Consumer(Pipe pipe){this.pipe = pipe;}

	
/**
 * Reads and prints characters until read returns -1. An IOException is printed, and reading
 * stops.
 */
public void run()
{
   int c = 0;
   do {
      try {
		c = pipe.reader.read();
		if(c<0) System.out.printf("Consumer: read end of stream c=%d\n",c);
		else System.out.printf("Consumer: read c='%c'\n",c);
      } catch (IOException e) {
		System.out.printf("Consumer: IOException: %s\n",e.getMessage());
		return;
      }
   } while(c!=-1);
}

}
