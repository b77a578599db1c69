/**
 * Works out the value range and evenly spaced gridline positions for a vertical trend axis.
 * setData is the entry point: it picks the range from the digital setting, the style and the zoom
 * flag, taken as given or rounded outward to a power of ten by calcAutoScale. It then counts
 * divisions with calcNumGridDivisions and fills axes with pixel offsets through setHeight. Callers
 * read the results through getAxes, getAxisDataMin and getAxisDataMax, and getChanged reports
 * whether the last setData moved the range.
 */
class YAxis
{
	static final int STYLE_CLASSIC=0;
	static final int STYLE_NORMALISED=1;
	static final int STYLE_ZOOM=2;
  
	private final int   minAxes=2;
	private final int   numDigitalAxes=2;
	private final int   defaultMaxAxes=10;
	private final double digitalMax=1.0;

	private double digitalMin;
	private int maxAxes = defaultMaxAxes;
	private boolean isDigital = false;
	/**
	 * Sentinel start values; isValid stays false until setMinMax has replaced both.
	 */
	private double adjustedDataMin = Double.MIN_VALUE;
	private double adjustedDataMax = Double.MAX_VALUE;

	private double axes[];
	private boolean changed = false;
  
	// desired style of axis
	private int style;
    
 	public YAxis(int style)
	{
		this.style = style;
	}

	// set this to true to force zoom style axis
	private boolean zoom = false;
  
	//----------------------------------------------------------------------
	public void setData(double min,double max,int height)
	{
		int cnt;
      
		// A call that moves nothing leaves changed false, and axes is rebuilt from scratch on each
		// call.
		changed = false;
		axes = null;
      
		// handle digital divisions
		cnt = numDigitalAxes;
		// Digital axes span digitalMin to 1.0 with two lines. Otherwise normalised style without
		// zoom is auto-scaled and other styles keep the range as given. When max is below min, the
		// previous range is kept and two lines are built if it is valid.
		if(isDigital)
		{
			setMinMax(digitalMin,digitalMax);
			cnt = numDigitalAxes;
		}
		else if(max >= min)
		{
			// fixed scale requested
			if((style!=STYLE_NORMALISED) || (zoom))
				setMinMax(min,max);
			else
				calcAutoScale(min,max);
          
			// compute number of axis divisions
			cnt = calcNumGridDivisions() + 1;
		} 

		// build the axis if in valid range
		if(isValid())
		{  
			// allocate the axis numbers and compute positions
			axes = new double[cnt];

			setHeight(height);
		}
	}

	//----------------------------------------------------------------------
	private void setHeight(int height)
	{
  		double position;
		
		// Spreads the lines evenly from 0 to height: 11 lines over 200 pixels sit 20 apart.
		position = (double)height/(getNumAxes()-1);
  		for(int i=0; i<getNumAxes(); i++)
    		axes[i] = i*position;
	}

	//----------------------------------------------------------------------
	private void setMinMax(double min,double max)
	{
  		// Any difference from the stored range marks the axis changed.
  		if((min!=adjustedDataMin) || (max!=adjustedDataMax))
    		changed = true;
    
  		adjustedDataMin = min;
  		adjustedDataMax = max;
	}

	//----------------------------------------------------------------------
	public void setIsDigital(boolean isDigital)
	{
		this.isDigital = isDigital;
	}

	//----------------------------------------------------------------------
	public boolean getIsDigital()
	{
  		return(isDigital);
	}

	//----------------------------------------------------------------------
	public boolean getChanged()
	{
  		return(changed);
	}

	//----------------------------------------------------------------------
	public double getAxisDataMin()
	{
  		return(adjustedDataMin);
	}

	//----------------------------------------------------------------------
	public double getAxisDataMax()
	{
  		return(adjustedDataMax);
	}

	//----------------------------------------------------------------------
	public double [ ] getAxes()
	{
  		return(axes);
	}

	//----------------------------------------------------------------------
	public int getNumAxes()
	{
  		if(axes!=null)
    		return(axes.length);
  		else
    		return(0);
	}

	//----------------------------------------------------------------------
	public int getMaxAxes()
	{
		return(maxAxes);
	}

	//----------------------------------------------------------------------
	public void setMaxAxes(int len)
	{
		// Values of two or less are ignored and the previous limit stays.
		maxAxes = len>minAxes ? len : maxAxes;
	}

	//----------------------------------------------------------------------
    public void setZoom(boolean zoomSet)
    {
        zoom = zoomSet;
    }
    
	//----------------------------------------------------------------------
    public void setStyle(int style)
    {
        this.style = style;
    }
    
	//----------------------------------------------------------------------
	public boolean isValid()
	{
		// Only the initial sentinels count as invalid; any range stored by setMinMax passes.
		if(((adjustedDataMin==Double.MIN_VALUE) ||
			(adjustedDataMax==Double.MAX_VALUE)))
			return(false);
      
		return(true);
	}

	//----------------------------------------------------------------------
	private void calcAutoScale(double min,double max)
	{
		double range, abs_range, exp_range;
		double interval, unit;
		
		range = max - min;
		abs_range = Math.abs(max);
		if(abs_range < Math.abs(min))
			abs_range = Math.abs(min);

		unit = abs_range * 0.005;
		if(unit == 0.0)
			unit = 1.0;
		
		// Near-flat data is padded by 0.5% of the larger magnitude (by 1 when both are zero) so the
		// log of the range stays finite.
		if(range < unit)
		{
			max += unit;
			min -= unit;
			range = max - min;
		}

		// Rounds the range out to whole multiples of its leading power of ten: 3 to 47 gives range
		// 44, step 10 and axis 0 to 50, while flat zero data becomes -1 to 1.
		exp_range = Math.pow(10.0, Math.floor(log10(Math.abs(range))));

		interval = Math.floor(min/exp_range) * exp_range;    
		unit = Math.ceil(max/exp_range) * exp_range;     

		setMinMax(interval,unit);
	}

	//----------------------------------------------------------------------
	private int calcNumGridDivisions()
	{
		double min = adjustedDataMin;
		double max = adjustedDataMax;
		double grid_width, range, prev_width;
		int expon, mult, mult_index, index=0, grids = maxAxes;

		// aim for max axes
		range = max - min;

		// Starts one decade above the range and tries widths of 5, 2 and 1 times each power of
		// ten, stopping at the first width that would give more than maxAxes divisions.
		expon = (int)log10(range) + 1;
		mult = 5;

		grid_width = mult * Math.pow(10,expon);
		
		// step the grid width down through 5, 2, 1 times powers of ten
		do
		{
			index += 1;
			prev_width = grid_width;
			grid_width = mult * Math.pow(10,expon);
			range = (max - min);
			mult_index = (mult==5 ? 0 : (mult==2 ? 1 : 2));
			mult = (mult_index==0 ? 2 : (mult_index==1 ? 1 : 5));
			if(mult_index==2)
				expon -= 1;
		} while((range/grid_width) <= maxAxes);

		// The count uses the width just before that one, capped at maxAxes: 0 to 50 with maxAxes
		// 10 stops at width 2, so 50 / 5 gives 10 divisions and setData builds 11 lines. If the
		// loop stops on its first pass, maxAxes is returned.
		if(index >= 2)
        {
			grids = (int)(range/prev_width);
	  		if(grids > maxAxes)
			    grids = maxAxes;
		}
		return(grids);
	}

	//----------------------------------------------------------------------
	private double log10(double val)
	{
		// Base-10 logarithm computed through natural logs.
		return(Math.log(val) / Math.log(10));
	}
}
