/*
 * Turns timetable JSON into a sorted list of TrainStation rows and renders each row for a
 * ListView. One of the two constructors fills itemInfo through setData (single-station listing) or
 * setDataTwoStation (origin-to-destination listing). These also set mLanguage, which getView needs
 * later. After that the activity can call updateSeatStatus, setSeatInfo or updateTicketInfo, which
 * change the rows in place, while getView reads them and getNearNowTrainIndex finds the first row
 * that has not yet departed.
 */
package com.calretro.busquerysystem.traininfo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystemtrain.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each row's direction picks one of two row layouts, and rows with a departure time earlier than
 * the current clock are dimmed.
 */
public class AdaptorTrainStation extends BaseAdapter
{
	Activity activity;
	public TrainActivity trainActivity;
	
	/**
	 * Rebuilt by each setData call and changed in place by the seat and ticket updates; getView
	 * reads it directly.
	 */
	public ArrayList<TrainStation> itemInfo;
	/**
	 * Joined with departureTime and compared as text against the current "yyyy-MM-dd HH:mm"
	 * string, so it must use the same yyyy-MM-dd form for those comparisons to work.
	 */
	public String scheduleDate;

	/**
	 * Indexed by the numeric seat codes that updateSeatStatus parses, so valid codes are 0 to 2.
	 */
	static public String[] SeatStatusText = { "尚有座位", "座位有限", "已無座位" };
	
	/**
	 * Kept for updateTicketInfo, which passes it to getNormalPrice to choose between TRA and
	 * non-TRA fare types.
	 */
	public String mTrailType="";
	public String mLanguage;
	/**
	 * Class filter for setDataTwoStation. A row is kept when its resolved class name contains any
	 * of these entries; an empty list keeps every row.
	 */
	public ArrayList<String> specifiedTrainClassName;

	// Constructor
	public AdaptorTrainStation(Activity activity, String date, JSONArray jArr, int startStationId, String trailType, String classType, String language)
	{		
		this.activity = activity;
		trainActivity=(TrainActivity) activity;
		this.scheduleDate = date;
		mTrailType=trailType;
		
		// A classType of "A|B" becomes the filter entries "A" and "B". An empty classType leaves
		// the filter empty, so nothing is filtered out.
		if(classType.isEmpty()==false)
			specifiedTrainClassName = new ArrayList<String>(Arrays.asList(classType.split("\\|")));
		else
			specifiedTrainClassName = new ArrayList<String>();
				
		setDataTwoStation(jArr, trailType, language); // 設定資料
	}

	/**
	 * Used for single-station listings. This path never sets specifiedTrainClassName, which
	 * setData does not read.
	 */
	public AdaptorTrainStation(Activity activity, String date, JSONArray jArr, String trailType, String language)
	{		
		this.activity = activity;
		trainActivity=(TrainActivity) activity;
		this.scheduleDate = date;
		mTrailType=trailType;
		setData(jArr, trailType, language); // 設定資料
	}

	/**
	 * Reads flat timetable entries. Station names are translated only when language is "En". The
	 * class name is always taken from the Zh_tw field, because getView derives its colour and
	 * English label from that text.
	 */
	public void setData(JSONArray jArr, String trailType, String language) 
	{
		mLanguage=language;
		String startStationName, endStationName, trainId, trainClass, note;
		String departureTime;
		int direction;
		int line;
		
		itemInfo = new ArrayList<TrainStation>();
		JSONObject jObj;

		// The outer catch means that an entry missing a required field, such as TrainNo or
		// DepartureTime, ends parsing there. Rows read before it are kept and still sorted.
		try
		{
			for (int i = 0; i < jArr.length(); i++)
			{
				jObj = jArr.getJSONObject(i);				
				startStationName = jObj.getString("StartingStationName");
				if(language.equals("En"))
				{					
					startStationName = GetTRAInfo.getStationTranslation(startStationName);
				}
				endStationName = jObj.getString("EndingStationName");
				if(language.equals("En"))
				{					
					endStationName = GetTRAInfo.getStationTranslation(endStationName);
				}
				trainId = jObj.getString("TrainNo");
				
				trainClass = "";
				try
				{
					trainClass = jObj.getJSONObject("TrainClassificationName").getString("Zh_tw");
				}
				catch (Exception e)
				{
				}
				
				note = "";
				if(language.equals("Zh_tw"))
				{
					try
					{
						note = jObj.getString("Note");
					}
					catch(Exception e)
					{						
					}
				}
				else
				{
					try
					{
						note = jObj.getString("NoteEng");
					}
					catch(Exception e)
					{						
					}
				}
					
				
				departureTime = jObj.getString("DepartureTime");
				
				direction = jObj.getInt("Direction");
				// Swaps 0 and 1 for THSR so its direction values pick the same layouts as TRA
				// rows.
				if(trailType.equals("THSR"))
					direction=1-direction;
				
				line=0;
				try
				{					
					line = jObj.getInt("Line");
				}
				catch (Exception e)
				{
				}
								
				TrainStation ts = new TrainStation(startStationName, endStationName, trainId, trainClass, direction, line, departureTime, "", note);
				itemInfo.add(ts);
			} 
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// Departure times are compared as strings, which orders them correctly because they are
		// zero-padded "HH:mm" values; for example "09:05" sorts before "10:00".
		Collections.sort(itemInfo, new Comparator<TrainStation>()
		{
			@Override
			public int compare(TrainStation arg0, TrainStation arg1)
			{
				return arg0.departureTime.compareTo(arg1.departureTime);
			}
		});
		
		return;
	}

	/**
	 * Reads origin-to-destination entries whose station names, train number and times sit in
	 * nested objects. The class ID falls back to TrainTypeID and is resolved to a display name
	 * through GetTRAInfo, then checked against the class filter.
	 */
	public void setDataTwoStation(JSONArray jArr, String trailType, String language) 
	{
		mLanguage=language;
		String startStationName,endStationName, trainId="", trainClass="", note;
		String departureTime, arrivalTime;
		int direction;
		int line;

		itemInfo = new ArrayList<TrainStation>();
		JSONObject jObj;

		try
		{
			for (int i = 0; i < jArr.length(); i++)
			{
				jObj = jArr.getJSONObject(i);				
				
				if(language.equals("Zh_tw"))
					startStationName = jObj.getJSONObject("OriginStopTime").getJSONObject("StationName").getString("Zh_tw");
				else
					startStationName = jObj.getJSONObject("OriginStopTime").getJSONObject("StationName").getString("En");
				
				if(language.equals("Zh_tw"))
					endStationName = jObj.getJSONObject("DestinationStopTime").getJSONObject("StationName").getString("Zh_tw");
				else
					endStationName = jObj.getJSONObject("DestinationStopTime").getJSONObject("StationName").getString("En");
								
				trainId = jObj.getJSONObject("DailyTrainInfo").getString("TrainNo");

				
				trainClass = "";
				try
				{
					trainClass = jObj.getJSONObject("DailyTrainInfo").getString("TrainClassificationID");
				}
				catch (Exception e)
				{
				}
								
				// This runs only when TrainClassificationID is missing or empty, which is why
				// trainClass is reset before the first lookup.
				if(trainClass.isEmpty())
				{
					try
					{
						trainClass = jObj.getJSONObject("DailyTrainInfo").getString("TrainTypeID");
					}
					catch (Exception e)
					{					
					}
				}
				
				String strTrainClass = "";
				// A train with no class ID skips the filter entirely, so it stays in the list even
				// when a filter is set.
				if(trainClass.isEmpty()==false)
				{
					strTrainClass = GetTRAInfo.getTrainClassName(trainClass);
					
					if(strTrainClass==null)
						strTrainClass = "";
					
					if(specifiedTrainClassName.size()>0)
					{
						boolean bFound = false;
						for(int j=0;j<specifiedTrainClassName.size();j++)
						{
							if(strTrainClass.contains(specifiedTrainClassName.get(j))==true)
							{
								bFound = true;
								break;
							}
						}
						// Drops this train before any of its times are read, so filtered-out
						// trains never reach itemInfo.
						if(bFound == false)
							continue;
					}
				}
				
				departureTime = jObj.getJSONObject("OriginStopTime").getString("DepartureTime");
				arrivalTime = jObj.getJSONObject("DestinationStopTime").getString("ArrivalTime");
				direction = jObj.getJSONObject("DailyTrainInfo").getInt("Direction");
				if(trailType.equals("THSR"))
					direction=1-direction;
				
				note="";
				if(language.equals("Zh_tw"))
				{					
					try
					{
						note = jObj.getJSONObject("DailyTrainInfo").getJSONObject("Note").getString("Zh_tw");
					}
					catch(Exception e)
					{						
					}
				}
				else
				{
					try
					{
						note = jObj.getJSONObject("DailyTrainInfo").getJSONObject("Note").getString("En");
					}
					catch(Exception e)
					{						
					}
				}
					
				
				line = 0;
				try
				{
					line = jObj.getJSONObject("DailyTrainInfo").getInt("Line");
				}
				catch (Exception e)
				{
				}

				
				TrainStation ts = new TrainStation(startStationName, endStationName, trainId, strTrainClass, direction,line, departureTime,arrivalTime, note);
				itemInfo.add(ts);
			}
			
			// When nothing matched, a single placeholder row carries the message in departureTime.
			// Its empty startStation makes getView widen the time field, and the "xxx" note hides
			// the note view.
			if(itemInfo.size()==0)
			{
				TrainStation ts;
				if(language.equals("Zh_tw"))
					ts=new TrainStation("", "", "", "", 0, 0,"查無車次", "", "xxx");
				else
					ts=new TrainStation("", "", "", "", 0, 0,"No available train", "", "xxx");
					
				itemInfo.add(ts);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		Collections.sort(itemInfo, new Comparator<TrainStation>()
		{
			@Override
			public int compare(TrainStation arg0, TrainStation arg1)
			{				
				return arg0.departureTime.compareTo(arg1.departureTime);
			}
		});
		
		return;
	}

	/**
	 * Copies seat text onto rows by matching trainId. Rows whose train number is not in the map
	 * keep their previous seat value.
	 */
	public void setSeatInfo(HashMap<String, String> seatMap) 
	{
		String seatStatus;
		try
		{
			for (int i = 0; i < itemInfo.size(); i++)
			{
				seatStatus = seatMap.get(itemInfo.get(i).trainId);
				if (seatStatus != null)
					itemInfo.get(i).seat = seatStatus;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
		
	
	/**
	 * Scans in itemInfo order, which is sorted by departure time, and returns the first row at or
	 * after strNow. If strNow is later than every departure, the result equals itemInfo.size().
	 * For example, with departures "08:00" and "09:30" and strNow set to the schedule date plus "
	 * 09:00", the result is 1.
	 */
	public int getNearNowTrainIndex(String strNow) 
	{
		Calendar c=Calendar.getInstance();
		int currentIndex = 0;
		
		while(currentIndex<itemInfo.size())
		{
			String trainTime = scheduleDate + " " + itemInfo.get(currentIndex).departureTime;			
			if(trainTime.compareTo(strNow)>=0)
				break;
			currentIndex++;
		}
		
		return currentIndex;
	}
	
	/**
	 * TRA maps hold plain seat text. Other maps hold "standard@business" codes, and the rendered
	 * status replaces the row's note. Any exception stops the remaining rows without a message.
	 */
	public void updateSeatStatus(String trainType, HashMap<String, String> seatStatus)
	{
		try{
			if(trainType.toLowerCase().equals("tra"))
			{
				setSeatInfo(seatStatus);
			}
			else
			{
				for(int index=0;index<itemInfo.size();index++)
				{
					TrainStation ts = itemInfo.get(index);
					String trainID = ts.trainId;
					String strStatus = "";
					
					if(trainID!=null)
					{
						String statusString = seatStatus.get(trainID);
						if(statusString!=null)
						{
							String temp[] = statusString.split("@");
							// For the value "0@2", the note becomes the translated standard-car
							// label with SeatStatusText[0], then a newline, then the business-car
							// label with SeatStatusText[2]. A negative code leaves out its part,
							// and the newline is added only after a standard part.
							if(temp.length==2)
							{
								int standardStatus = Integer.parseInt(temp[0]);
								int businessStatus = Integer.parseInt(temp[1]);
								
								if(standardStatus>=0)
									strStatus += Translation.translation("標準車廂") + ":" + Translation.translation(SeatStatusText[standardStatus]);
								
								if(strStatus.isEmpty()==false)
									strStatus += "\n";							
								
								if(businessStatus>=0)
									strStatus += Translation.translation("商務車廂") + ":" + Translation.translation(SeatStatusText[businessStatus]);
							}							
						}
					}
					
					// Rows without a usable status keep their existing note.
					if(strStatus.isEmpty()==false)
						ts.note = strStatus;
				}
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Builds a fare-table ticket type from the train class and returns "$" plus the first matching
	 * price. It returns "" when the array is null, when nothing matches, or when a lookup throws.
	 */
	public String getNormalPrice(JSONArray jFareArray, String trainType, String trainClassName)
	{
		String displayPrice;
		String ticketTypeToFind ="";
		String temp="";
		
		displayPrice = "";
		
		if(jFareArray==null)
			return displayPrice;
		
		try{
			if(trainClassName.length()>0)
				temp = trainClassName.substring(0,1);
			
			if(trainType.equals("TRA")==false)
			{
				ticketTypeToFind = "標準";				
			}
			else if(trainClassName.equals("太魯閣") || trainClassName.equals("普悠瑪"))
			{
				ticketTypeToFind = "成自";
			}
			else
			{
				// The first character of the class name picks the ticket type. For example, "自強"
				// gives "成自", while "區間" and names starting with "電" both map to "成復".
				if(temp.equals("電") || temp.equals("區"))
					temp="復";				
				ticketTypeToFind = "成"+temp;					
			}

			if(ticketTypeToFind.isEmpty()==false)
			{
				String ticketType;
				int price;
				for(int i=0;i<jFareArray.length();i++)
				{
					ticketType = jFareArray.getJSONObject(i).getString("TicketType");
					price = jFareArray.getJSONObject(i).getInt("Price");
					if(ticketType.equals(ticketTypeToFind))
					{
						displayPrice = "$"+price;
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return displayPrice;
	}
	
	/**
	 * Applies one fare table to every row. A row whose class finds no price keeps any price it
	 * already had.
	 */
	public void updateTicketInfo(JSONArray jTicketInfo)
	{
		try{
			for(int index=0;index<itemInfo.size();index++)
			{
				TrainStation ts = itemInfo.get(index);
				
				String price = getNormalPrice(jTicketInfo, mTrailType, ts.trainClassName);
				if(price!=null && price.isEmpty()==false)
				{
					ts.price = price;
				}
			}//end of for()
		}
		catch(Exception e)
		{			
		}
	}
	
	@Override
	public int getCount()
	{
		return itemInfo.size();
	}

	@Override
	public Object getItem(int position)
	{
		return itemInfo.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		LayoutInflater inflater = activity.getLayoutInflater();
		TrainStation item = itemInfo.get(position);

		// A recycled view is used only if its layout matches this row's direction. Otherwise it is
		// discarded and the right layout is inflated. The check works because the holder records
		// the item the view was first built for.
		if (convertView != null)
		{
			holder = (ViewHolder) convertView.getTag();
			if (holder.item.direction != item.direction)
				convertView = null;
		}

		if (convertView == null)
		{
			if(item.direction==0)
				convertView = inflater.inflate(R.layout.adaptor_trainstationinfo, null);
			else
				convertView = inflater.inflate(R.layout.adaptor_trainstationinfodown, null);
			
			holder = new ViewHolder();
			
			if(item.direction==0)
			{
				holder.mTrainClassName = (TextView) convertView.findViewById(R.id.tvAdaptorTrainStationClassName);
				holder.mTrainId = (TextView) convertView.findViewById(R.id.tvAdaptorTrainStationClassId);
				holder.mDestination = (TextView) convertView.findViewById(R.id.tvAdaptorTrainStationDestination);
				holder.mTime = (TextView) convertView.findViewById(R.id.tvAdaptorTrainStationTime);
				holder.mNote = (TextView) convertView.findViewById(R.id.tvAdaptorTrainStationNote);
				holder.mPrice = (TextView) convertView.findViewById(R.id.tvAdaptorTrainStationPrice);
				holder.mSeat = (TextView) convertView.findViewById(R.id.tvAdaptorTrainStationSeat);
			}
			else
			{
				holder.mTrainClassName = (TextView) convertView.findViewById(R.id.tvAdaptorTrainStationClassNameDown);
				holder.mTrainId = (TextView) convertView.findViewById(R.id.tvAdaptorTrainStationClassIdDown);
				holder.mDestination = (TextView) convertView.findViewById(R.id.tvAdaptorTrainStationDestinationDown);
				holder.mTime = (TextView) convertView.findViewById(R.id.tvAdaptorTrainStationTimeDown);
				holder.mNote = (TextView) convertView.findViewById(R.id.tvAdaptorTrainStationNoteDown);
				holder.mPrice = (TextView) convertView.findViewById(R.id.tvAdaptorTrainStationPriceDown);
				holder.mSeat = (TextView) convertView.findViewById(R.id.tvAdaptorTrainStationSeatDown);
			}
			
			holder.item = item;
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// Names containing either of the two named classes keep that full name, and any other name
		// is cut to its first two characters. This short name is also the key for the colour
		// lookup and the "EN" translation.
		String className = item.trainClassName;		
		
		if(className.contains("普悠瑪"))
			className = "普悠瑪";
		else if(className.contains("太魯閣"))
			className = "太魯閣";
		else if(className.length()>=2)
			className = className.substring(0,2);
		
		holder.mTrainClassName.setVisibility(View.VISIBLE);	
		holder.mTrainId.setVisibility(View.VISIBLE);	
		holder.mDestination.setVisibility(View.VISIBLE);	
		holder.mTime.setVisibility(View.VISIBLE);	
		
		// An empty note or the "xxx" placeholder marker hides the note view.
		if(item.note.equals("")==false && item.note.equals("xxx")==false)
		{
			holder.mNote.setVisibility(View.VISIBLE);		
		}
		else
		{
			holder.mNote.setVisibility(View.GONE);	
		}
		
		if(mLanguage.equals("En") && className.isEmpty()==false)
		{
			holder.mTrainClassName.setText(trainActivity.translation("EN"+className));			
		}
		else
		{
			holder.mTrainClassName.setText(className);
		}
		holder.mTrainId.setText(item.trainId);
		holder.mDestination.setText(item.startStation + " - "+ item.endStation);	
				
		final String TimeDeparturePrefix="";
		String sTime = TimeDeparturePrefix + item.departureTime;
		// The time field is 400 wide when it shows a departure-arrival range and 200 when it shows
		// a departure only. A row with an empty startStation, which is the placeholder row,
		// overrides either width with 600 so the message fits.
		if(!item.arrivalTime.isEmpty())
		{
			sTime+="-"+item.arrivalTime;
			holder.mTime.setWidth(400);
		}
		else
		{
			holder.mTime.setWidth(200);
		}
		if(item.startStation.isEmpty())
		{
			holder.mTime.setWidth(600);
		}
		
		holder.mTime.setText(sTime);
		
		//NOTE
		String strLineInfo = "";		
		if(item.line!=0)
		{
			if(item.line==1)
			{
				strLineInfo = Translation.translation(mLanguage, "(山)", "(Mountain)");
			}
			else if(item.line==2)
			{
				strLineInfo = Translation.translation(mLanguage, "(海)", "(Sea)");
			}
		}
		holder.mNote.setText(strLineInfo + item.note);
		
		int trainClassColor = TrainColor.getTrainColor(className);
		holder.mTrainClassName.setTextColor(trainClassColor);
		
		// Builds the current time as "yyyy-MM-dd HH:mm" so that a plain string comparison with the
		// schedule date plus departure time tells whether the train has left. Departed rows are
		// drawn at 40 percent opacity.
		Calendar c=Calendar.getInstance();
		String strNow = c.get(Calendar.YEAR)+"-"
				+String.format("%02d", (c.get(Calendar.MONTH)+1))+"-"
				+String.format("%02d", c.get(Calendar.DAY_OF_MONTH))+" "
				+String.format("%02d", c.get(Calendar.HOUR_OF_DAY))+":"
				+String.format("%02d", c.get(Calendar.MINUTE));
		String trainTime = scheduleDate + " " + item.departureTime;			
		
		if(trainTime.compareTo(strNow)<0)
			convertView.setAlpha(0.4f);
		else
			convertView.setAlpha(1.0f);
		
		// The price text is cleared when there is no price, so a recycled view never shows another
		// row's fare.
		if(item.price!=null && item.price.isEmpty()==false)
		{
			holder.mPrice.setText(item.price);
		}
		else
		{
			holder.mPrice.setText("");
		}		
		
		// The seat view is hidden first and shown again only when seat text exists, which resets
		// recycled views.
		holder.mSeat.setVisibility(View.GONE);
		if(item.seat!=null && item.seat.isEmpty()==false)
		{
			holder.mSeat.setVisibility(View.VISIBLE);
			
			holder.mSeat.setText(Translation.translation(mLanguage, "剩餘座位:", "Seats:") + item.seat);
			
		}
		
		return convertView;
	}

	/**
	 * Caches the row's TextViews so findViewById runs only when a view is inflated. The stored
	 * item is used only for the direction check on reuse.
	 */
	private class ViewHolder
	{
		TextView mTrainClassName;
		TextView mTrainId;
		TextView mDestination;
		TextView mTime;
		TextView mNote;
		TextView mPrice;
		TextView mSeat;

		TrainStation item;
	}
}
