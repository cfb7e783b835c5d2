package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * A multipart/form-data request (as the PracticeBuilder viewer sends its reports), both ways:
 * - one a page got, new MultipartRequest(request): getParameter gives a field's value or the path of
 *   a file part, saved as a temp file of $TMP (the page deletes it when done); a request that isn't
 *   multipart gives its plain parameters;
 * - one to send, new MultipartRequest() and addParam(name, value, kind): kind 0 a field, 1 a file part
 *   whose value is the file's path; its body is writeTo, its type getContentType.
 */
public class MultipartRequest
{
  public static final int FIELD = 0;
  public static final int FILE = 1;

  private HttpServletRequest m_request = null;
  private boolean m_multipart = true;
  private Hashtable<String,String> m_params = new Hashtable<String,String>();
  private Vector<String[]> m_parts = new Vector<String[]>();
  private String m_boundary = "----mellevex"+Lock.generateID();

  public MultipartRequest()
  {
  }

  public MultipartRequest(HttpServletRequest parRequest) throws IOException
  {
    m_request = parRequest;
    m_multipart = ServletFileUpload.isMultipartContent(parRequest);
    if (!m_multipart)
      return;
    String charset = (parRequest.getCharacterEncoding() == null) ? "UTF-8" : parRequest.getCharacterEncoding();
    File tmp = new File(IMEnvBase.getEnv("TMP"));
    try
    {
      List<FileItem> items = new ServletFileUpload(
        new DiskFileItemFactory(DiskFileItemFactory.DEFAULT_SIZE_THRESHOLD,tmp)).parseRequest(parRequest);
      for (FileItem item : items)
      {
        if (item.isFormField())
          m_params.putIfAbsent(item.getFieldName(),item.getString(charset));
        else
        {
          String name = (item.getName() == null) ? "" : item.getName();
          String suffix = name.matches(".*\\.\\w+") ? name.substring(name.lastIndexOf('.')) : ".tmp";
          File file = File.createTempFile("upload",suffix,tmp);
          item.write(file);
          item.delete();
          m_params.putIfAbsent(item.getFieldName(),file.getPath());
        }
      }
    }
    catch (FileUploadException e)
    {
      throw new IOException("bad multipart request: "+e.getMessage(),e);
    }
    catch (Exception e)
    {
      throw new IOException("can't keep an uploaded file: "+e.getMessage(),e);
    }
  }

  public boolean isMultiPart()
  {
    return m_multipart;
  }

  /** the value of the first part of that name (a file part's: the path), null if there is none */
  public String getParameter(String parName)
  {
    return m_multipart ? m_params.get(parName) : m_request.getParameter(parName);
  }

  public void addParam(String parName, String parValue, int parKind)
  {
    m_parts.add(new String[] { parName, parValue, ""+parKind });
    m_params.putIfAbsent(parName,parValue);
  }

  public String getContentType()
  {
    return "multipart/form-data; boundary="+m_boundary;
  }

  /** the body of the parts added */
  public void writeTo(OutputStream parOut) throws IOException
  {
    for (String[] part : m_parts)
    {
      boolean file = (""+FILE).equals(part[2]);
      parOut.write(("--"+m_boundary+"\r\nContent-Disposition: form-data; name=\""+part[0]+"\""
                    +(file ? "; filename=\""+new File(part[1]).getName()+"\"\r\nContent-Type: application/octet-stream" : "")
                    +"\r\n\r\n").getBytes("UTF-8"));
      if (file)
      {
        InputStream in = new FileInputStream(part[1]);
        try
        {
          byte[] buf = new byte[8192];
          for (int n; -1 != (n = in.read(buf)); )
            parOut.write(buf,0,n);
        }
        finally
        {
          in.close();
        }
      }
      else
        parOut.write(part[1].getBytes("UTF-8"));
      parOut.write("\r\n".getBytes("UTF-8"));
    }
    parOut.write(("--"+m_boundary+"--\r\n").getBytes("UTF-8"));
  }
}
