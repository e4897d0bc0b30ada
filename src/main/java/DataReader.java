/*
 * Wraps a DataInputStream so reads never throw. Each read catches any exception, sets a failure
 * flag and returns false, 0 or an empty string. Callers can read a whole record and then check
 * hasFailed once.
 */
import java.io.DataInputStream;

public class DataReader{
	/**
	 * Stays true once set, since nothing here resets it.
	 */
	private boolean failed;
	private DataInputStream input;
	protected DataReader(DataInputStream ip){ input = ip; }
	public void close(){
		try{ input.close(); }
		catch(Exception e){}
		// After this, any read throws NullPointerException inside its try, so it is recorded as a
		// failure.
		input = null;
	}
	public boolean hasFailed(){ return failed; }
	public void skipBytes(int nBytes){
		try{ input.skip(nBytes); }
		catch(Exception e){ failed = true; }
	}
	public boolean readBoolean(){
		try{ return input.readBoolean(); }
		catch(Exception e){ failed = true; }
		return false;
	}
	public byte readByte(){
		try{ return input.readByte(); }
		catch(Exception e){ failed = true; }
		return 0;
	}
	public int readUnsignedByte(){
		try{ return input.readUnsignedByte(); }
		catch(Exception e){ failed = true; }
		return 0;
	}
	public short readShort(){
		try{ return input.readShort(); }
		catch(Exception e){ failed = true; }
		return 0;
	}
	public int readUnsignedShort(){
		try{ return input.readUnsignedShort(); }
		catch(Exception e){ failed = true; }
		return 0;
	}
	public int readInt(){
		try{ return input.readInt(); }
		catch(Exception e){ failed = true; }
		return 0;
	}
	public long readLong(){
		try{ return input.readLong(); }
		catch(Exception e){ failed = true; }
		return 0;
	}
	public void readFully(byte[] buffer, int offset, int length){
		try{ input.readFully(buffer, offset, length); }
		catch(Exception e){ failed = true; }
	}
	/**
	 * A null buffer throws on buffer.length before the try, so that case is not recorded as a
	 * failure.
	 */
	public void readFully(byte[] buffer){ readFully(buffer,0,buffer.length); }
	public String readUTF(){
		try{ return input.readUTF(); }
		catch(Exception e){ failed = true; }
		return "";
	}
}
