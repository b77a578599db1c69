/*
 * Pairs one numeric value with a color the constructor leaves unset.
 */
import java.awt.Color;

class VirtualSample
{
  public double value;
  public Color  color;

  public VirtualSample(double value)
  {
    this.value = value;
  }
}
