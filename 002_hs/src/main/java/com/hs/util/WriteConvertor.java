/*
 * Character writer over an IntermediateOutputStream. It never closes that stream, and recycle
 * pushes buffered encoded output into it while it is disabled.
 */
package com.hs.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

final class WriteConvertor
  extends OutputStreamWriter
{
  private IntermediateOutputStream ios;
  
  public WriteConvertor(IntermediateOutputStream outputStream, String charsetName)
    throws UnsupportedEncodingException
  {
    super(outputStream, charsetName);
    this.ios = outputStream;
  }
  
  /**
   * Empty, so closing the writer leaves the intermediate stream open.
   */
  public final void close()
    throws IOException
  {}
  
  public final void flush()
    throws IOException
  {
    super.flush();
  }
  
  public final void write(char[] chars, int offset, int length)
    throws IOException
  {
    super.write(chars, offset, length);
  }
  
  public final void recycle()
  {
     ios.disable();//确保字符编码转换时，不产生io操作，也即不用真实关闭它
     try{
       flush();//字符转换--写入--刷新
     }catch(Exception e){
       e.printStackTrace();
     }
     ios.enable();//恢复成可用

  }
}
