/**
 * Groups of named integer codes; the KIND_ codes run up to 15, and the TYPE_ codes cover 0 through
 * 6.
 */
public interface Constants
{
  int MODE_FIRST = 0;
  int MODE_SECOND = 1;
  int MODE_THIRD = 2;

  int KIND_NONE = 0;
  int KIND_ONE = 1;
  int KIND_MAX = 15;

  int SIDE_NONE = 0;
  int SIDE_ONE = 1;

  int TYPE_0 = 0;
  int TYPE_1 = 1;
  int TYPE_2 = 2;
  int TYPE_3 = 3;
  int TYPE_6 = 6;
  int TYPE_4 = 4;
  int TYPE_5 = 5;

  int STAGE_0 = 0;
  int STAGE_1 = 1;
  int STAGE_2 = 2;
  int STAGE_3 = 3;

  int ALIGN_NONE = 0;
  int ALIGN_ONE = 1;
}
